/*
 * Concrete binding for the QR reader layout that feeds a BarcodeScanViewModel's prompt LiveData
 * into an included toolbar binding. Changes are tracked as bits in mDirtyFlags: setViewModel,
 * invalidateAll, and notifications routed through onFieldChange set bits. executeBindings later
 * takes and clears those bits under a lock. When any bit other than the toolbar's is set, it reads
 * the prompt LiveData, observes it as local field 1, and passes its current value to the toolbar's
 * setViewModel, then lets the toolbar run its own pending bindings. The toolbar also gets this
 * binding's lifecycle owner and invalidation.
 */
package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belvania.fieldtrials.R;

import barcode.scan.BarcodeScanViewModel;
import toolbar.ToolbarViewModel;

public class FragmentQrReaderBindingImpl extends FragmentQrReaderBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // Size 3 matches the count passed to mapBindings. Slot 0 is the root, slot 1 the included toolbar, and
    // slot 2 the preview; the constructor casts each slot to match.
    sIncludes = new ViewDataBinding.IncludedLayouts(3);
    sIncludes.setIncludes(0, new String[] {"inc_toolbar"}, new int[] {1}, new int[] {R.layout.inc_toolbar});
    sViewsWithIds = new SparseIntArray();
    // mapBindings matches views by id through this table, and the viewfinder id is what fills the
    // preview slot.
    sViewsWithIds.put(R.id.viewfinder, 2);
  }

  /**
   * This is the root LinearLayout from slot 0. It is kept here only so its tag can be cleared and
   * is not exposed as a field.
   */
  private final LinearLayout rootLayout;

  // Dirty bits: 0x1 toolbar binding, 0x2 prompt live data, 0x4 view model, 0x8 rebind all.
  private long mDirtyFlags = -1L;

  public FragmentQrReaderBindingImpl(DataBindingComponent bindingComponent, View root) {
    // mapBindings walks the root once and fills an array of three: the root, the included toolbar
    // binding and the viewfinder view, which the private constructor unpacks.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private FragmentQrReaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 2 is the local field count: field 0 is the toolbar and field 1 the prompt live data,
    // matching the cases in onFieldChange.
    super(bindingComponent, root, 2, (IncToolbarBinding) bindings[1], (PreviewView) bindings[2]);
    // This registers the included toolbar binding as a child of this binding.
    setContainedBinding(incToolbar);
    rootLayout = (LinearLayout) bindings[0];
    rootLayout.setTag(null);
    // The root view's tag is set to this binding so that DataBindingUtil.getBinding can find it
    // later from the view.
    setRootTag(root);
    // This marks everything dirty and requests the first rebind, so the views get values before
    // any setter is called.
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and clearing the flags under the lock means a bit set during this pass lands in the
    // cleared field and is seen by the next pass instead of being wiped.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // The view model is read once, so the whole pass uses one reference even if setViewModel runs
    // meanwhile.
    BarcodeScanViewModel viewModel = this.mViewModel;
    LiveData<ToolbarViewModel> viewModelPromptLiveData = null;
    ToolbarViewModel javaLangObjectViewModelPromptLiveDataF = null;

    // 0xe covers bits 0x2, 0x4 and 0x8, so a new prompt value, a new view model or a full rebind
    // re-reads the prompt, while a change flagged only by 0x1 skips this branch. Example: after
    // setViewModel the flags are 0x4, and 0x4 & 0xe is nonzero. The first pass starts from -1L,
    // which also matches.
    if ((dirtyFlags & 0xeL) != 0) {
        // read viewModel.promptLiveData
        viewModelPromptLiveData = viewModel != null ? viewModel.getPromptLiveData() : null;
        // Index 1 is the same local field that onFieldChange routes to onViewModelChanged.
        updateLiveDataRegistration(1, viewModelPromptLiveData);

        if (viewModelPromptLiveData != null) {
            javaLangObjectViewModelPromptLiveDataF = viewModelPromptLiveData.getValue();
        }
    }
    // The same mask applies as above, so the toolbar receives the prompt value read in that
    // branch, or null when the view model or its LiveData is null.
    if ((dirtyFlags & 0xeL) != 0) {
        this.incToolbar.setViewModel(javaLangObjectViewModelPromptLiveDataF);
    }
    // This runs on every pass, even when the mask skipped both branches, so pending changes in the
    // included toolbar, such as those flagged by 0x1, still get applied.
    ViewDataBinding.executeBindingsOn(this.incToolbar);
  }

  @Override
  public boolean hasPendingBindings() {
    // Own flags are checked under the same lock the writers use. The included toolbar is then
    // asked as well, since its pending state is not held in these flags.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (incToolbar.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This is an assignment, not an OR, so earlier bits are replaced by 0x8, which the 0xe
        // mask still treats as a full re-read.
        mDirtyFlags = 0x8L;
    }
    // The included toolbar is invalidated too, so the next pass rebinds it through
    // executeBindingsOn.
    incToolbar.invalidateAll();
    requestRebind();
  }

  @Override
  public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The lifecycle owner is forwarded so the included toolbar's LiveData observations follow the
    // same owner as this binding.
    incToolbar.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId follows the slots set up in the constructor. Any other id returns false and
    // sets no flag.
    switch (localFieldId) {
        case 0 :
            return onIncToolbarChanged((IncToolbarBinding) object, fieldId);
        case 1 :
            return onViewModelChanged((MutableLiveData<ToolbarViewModel>) object, fieldId);
    }
    return false;
  }
  private boolean onIncToolbarChanged(IncToolbarBinding incToolbar, int fieldId) {
    // Only field id 0 marks the toolbar dirty, and other ids return false without touching the
    // flags.
    if (fieldId == 0) {
        synchronized(this) {
                mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  private boolean onViewModelChanged(MutableLiveData<ToolbarViewModel> viewModel, int fieldId) {
    // Field id 0 sets the prompt bit 0x2, which falls inside the 0xe mask and so triggers a
    // re-read of the LiveData value.
    if (fieldId == 0) {
        synchronized(this) {
                mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Any other id is declined with false. A value that is not a BarcodeScanViewModel throws
    // ClassCastException at the cast.
    if (variableId == 1) {
      setViewModel((BarcodeScanViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(BarcodeScanViewModel ViewModel) {
    // The view model is stored before the flag is set, so a rebind triggered by the flag reads the
    // new view model.
    this.mViewModel = ViewModel;
    synchronized(this) {
        mDirtyFlags |= 0x4L;
    }
    // 1 is the viewModel variable's id (DataBinderMapperImpl's BR lookup), as setVariable reads it.
    notifyPropertyChanged(1);
    super.requestRebind();
  }
}
