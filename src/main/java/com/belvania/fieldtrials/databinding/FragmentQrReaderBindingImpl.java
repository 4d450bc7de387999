package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.view.PreviewView;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.e_2;
import androidx.lifecycle.E_2;
import androidx.lifecycle.J_2;
import androidx.lifecycle.x_2;

import barcode.scan.BarcodeScanViewModel;
import toolbar.ToolbarViewModel;

public class FragmentQrReaderBindingImpl extends FragmentQrReaderBinding {

  private static final ViewDataBinding.i_2 sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // Size 3 matches the count passed to z. Slot 0 is the root, slot 1 the included toolbar, and
    // slot 2 the preview; the constructor casts each slot to match.
    sIncludes = new ViewDataBinding.i_2(3);
    sIncludes.a(0, new String[] {"inc_toolbar"}, new int[] {1}, new int[] {2131492948});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(2131297230, 2);
  }

  private final LinearLayout rootLayout;

  // Dirty bits: 0x1 toolbar binding, 0x2 prompt live data, 0x4 view model, 0x8 rebind all.
  private long mDirtyFlags = -1L;

  public FragmentQrReaderBindingImpl(e_2 bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.z(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private FragmentQrReaderBindingImpl(e_2 bindingComponent, View root, Object[] bindings) {
    // 2 is the local field count: field 0 is the toolbar and field 1 the prompt live data,
    // matching the cases in A.
    super(bindingComponent, root, 2, (IncToolbarBinding) bindings[1], (PreviewView) bindings[2]);
    H(incToolbar);
    rootLayout = (LinearLayout) bindings[0];
    rootLayout.setTag(null);
    J(root);
    w();
  }

  @Override
  protected void m() {
    long dirtyFlags = 0;
    // Flags are read and cleared under the lock, so bits set while binding is running survive for
    // the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BarcodeScanViewModel viewModel = this.mViewModel;
    E_2 viewModelPromptLiveData = null;
    ToolbarViewModel javaLangObjectViewModelPromptLiveDataF = null;

    // 0xe covers the prompt live data, view model and rebind-all bits. A toolbar-only change (0x1)
    // does not re-read the prompt.
    if ((dirtyFlags & 0xeL) != 0) {
        // read viewModel.promptLiveData
        viewModelPromptLiveData = viewModel != null ? viewModel.getPromptLiveData() : null;
        // Index 1 is the same local field that A routes to onViewModelChanged.
        L(1, viewModelPromptLiveData);

        if (viewModelPromptLiveData != null) {
            javaLangObjectViewModelPromptLiveDataF = (ToolbarViewModel) viewModelPromptLiveData.f();
        }
    }
    // This uses the same mask, so a null view model or empty live data sets the toolbar's view
    // model to null.
    if ((dirtyFlags & 0xeL) != 0) {
        this.incToolbar.setViewModel(javaLangObjectViewModelPromptLiveDataF);
    }
    // Runs on every pass, whatever the flags are.
    ViewDataBinding.o(this.incToolbar);
  }

  @Override
  public boolean u() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the included toolbar also counts as pending here.
    if (incToolbar.u()) {
        return true;
    }
    return false;
  }

  @Override
  public void w() {
    synchronized(this) {
        // This is an assignment, not an OR: any other bits are dropped. 0x8 alone still falls
        // inside 0xe, so the next pass rebinds everything.
        mDirtyFlags = 0x8L;
    }
    incToolbar.w();
    E();
  }

  @Override
  public void I(x_2 lifecycleOwner) {
    super.I(lifecycleOwner);
    // The included toolbar needs the same lifecycle owner as this binding.
    incToolbar.I(lifecycleOwner);
  }

  @Override
  protected boolean A(int localFieldId, Object object, int fieldId) {
    // Unknown local field ids return false and leave the flags unchanged.
    switch (localFieldId) {
        case 0 :
            return onIncToolbarChanged((IncToolbarBinding) object, fieldId);
        case 1 :
            return onViewModelChanged((J_2) object, fieldId);
    }
    return false;
  }
  private boolean onIncToolbarChanged(IncToolbarBinding incToolbar, int fieldId) {
    // Only fieldId 0 marks the binding dirty. Other field ids are ignored.
    if (fieldId == 0) {
        synchronized(this) {
                mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  private boolean onViewModelChanged(J_2 viewModel, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
                mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }

  @Override
  public void setViewModel(BarcodeScanViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
        // ORed in, so bits that are already pending are kept.
        mDirtyFlags |= 0x4L;
    }
    e(2);
    super.E();
  }
}
