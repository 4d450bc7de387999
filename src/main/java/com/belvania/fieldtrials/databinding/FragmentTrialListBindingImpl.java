/*
 * Maps the fragment_trial_list views and ties six LiveData fields of TrialListPagerViewModel to
 * the included toolbar and banner bindings, refreshing them lazily through bit flags.
 * setViewModel, invalidateAll and the onFieldChange handlers set bits in mDirtyFlags while holding
 * the object lock. executeBindings then takes and clears those bits. It re-reads and re-registers
 * only the LiveData whose bit, the view-model bit or the invalidate-all bit is set, pushes their
 * current values into the included bindings, and finally runs each include's own pending bindings.
 * setLifecycleOwner and hasPendingBindings are forwarded to all seven includes.
 */
package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.belvania.fieldtrials.BR;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData;
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel;

public class FragmentTrialListBindingImpl extends FragmentTrialListBinding {

  @Nullable
  private static final IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // There are 10 slots in total. Slot 0 is the root, and the root's includes go into slots 1 to
    // 7: inc_toolbar first, then six view_banner layouts.
    sIncludes = new IncludedLayouts(10);
    sIncludes.setIncludes(0,
        new String[] {"inc_toolbar", "view_banner", "view_banner", "view_banner", "view_banner", "view_banner", "view_banner"},
        new int[] {1, 2, 3, 4, 5, 6, 7},
        new int[] {R.layout.inc_toolbar, R.layout.view_banner, R.layout.view_banner, R.layout.view_banner, R.layout.view_banner, R.layout.view_banner, R.layout.view_banner});
    // The two plain views with ids get the last slots: the tab layout in slot 8 and the pager in
    // slot 9.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.tab_layout, 8);
    sViewsWithIds.put(R.id.pager, 9);
  }

  /**
   * Every bit starts set, but the constructor's invalidateAll replaces this with 0x4000 before any
   * binding pass. The bit meanings are given above onChangeSyncNewTrials.
   */
  private long mDirtyFlags = -1L;

  /**
   * This is the root RelativeLayout from slot 0. It is held only so its tag can be cleared.
   */
  @NonNull
  private final RelativeLayout mboundView0;

  public FragmentTrialListBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // mapBindings walks the root view and fills an Object[10] by the slot layout given in
    // sIncludes and sViewsWithIds.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }

  private FragmentTrialListBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The constructor's argument order differs from the slot order. The mapping is appUpgradePanel
    // slot 7, appbar 1, bottomStatusPanel 6, pager 9, syncEnabledTrials 3, syncNewTrials 4,
    // syncOldUpload 2, syncTrialsChanged 5 and tabLayout 8. Swapping casts here would bind the
    // wrong banner.
    super(bindingComponent, root, 13
        , (ViewBannerBinding) bindings[7]
        , (IncToolbarBinding) bindings[1]
        , (ViewBannerBinding) bindings[6]
        , (ViewPager2) bindings[9]
        , (ViewBannerBinding) bindings[3]
        , (ViewBannerBinding) bindings[4]
        , (ViewBannerBinding) bindings[2]
        , (ViewBannerBinding) bindings[5]
        , (TabLayout) bindings[8]
        );
    // Each include is registered as a child of this binding, so its pending work is driven from
    // this binding.
    setContainedBinding(this.appUpgradePanel);
    setContainedBinding(this.appbar);
    setContainedBinding(this.bottomStatusPanel);
    this.mboundView0 = (RelativeLayout) bindings[0];
    // The root's tag is cleared once its views are mapped. setRootTag then links this binding to
    // the root view.
    this.mboundView0.setTag(null);
    setContainedBinding(this.syncEnabledTrials);
    setContainedBinding(this.syncNewTrials);
    setContainedBinding(this.syncOldUpload);
    setContainedBinding(this.syncTrialsChanged);
    setRootTag(root);
    // This forces a full first pass, so the banners and toolbar get values as soon as bindings
    // execute.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only the invalidate-all bit is set. Every mask in executeBindings includes 0x4000, so
        // the next pass re-reads all six LiveData fields.
        mDirtyFlags = 16384L;
    }
    appbar.invalidateAll();
    syncOldUpload.invalidateAll();
    syncEnabledTrials.invalidateAll();
    syncNewTrials.invalidateAll();
    syncTrialsChanged.invalidateAll();
    bottomStatusPanel.invalidateAll();
    appUpgradePanel.invalidateAll();
    // The includes are invalidated first, so the one scheduled rebind refreshes both this binding
    // and its children.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Own flags are checked under the lock, because the handlers and setters write them from the
    // same lock.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (appbar.hasPendingBindings()) {
        return true;
    }
    if (syncOldUpload.hasPendingBindings()) {
        return true;
    }
    if (syncEnabledTrials.hasPendingBindings()) {
        return true;
    }
    if (syncNewTrials.hasPendingBindings()) {
        return true;
    }
    if (syncTrialsChanged.hasPendingBindings()) {
        return true;
    }
    if (bottomStatusPanel.hasPendingBindings()) {
        return true;
    }
    if (appUpgradePanel.hasPendingBindings()) {
        return true;
    }
    // This returns false only when neither this binding nor any of the seven includes has dirty
    // bits.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Variable id 4 is the only one accepted, and it is the same id that setViewModel notifies.
    // Any other id returns false and changes nothing. A value of the wrong type fails the cast.
    if (4 == variableId) {
      setViewModel((TrialListPagerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable TrialListPagerViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // Bit 0x2000 is in every LiveData mask, so changing the model re-reads all six fields from
      // it. If the model is null, every registration is replaced with null and every banner and
      // the toolbar receive null.
      mDirtyFlags |= 0x2000L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    // The includes get the same owner, since this binding's LiveData registrations and theirs
    // observe through it.
    super.setLifecycleOwner(lifecycleOwner);
    appbar.setLifecycleOwner(lifecycleOwner);
    syncOldUpload.setLifecycleOwner(lifecycleOwner);
    syncEnabledTrials.setLifecycleOwner(lifecycleOwner);
    syncNewTrials.setLifecycleOwner(lifecycleOwner);
    syncTrialsChanged.setLifecycleOwner(lifecycleOwner);
    bottomStatusPanel.setLifecycleOwner(lifecycleOwner);
    appUpgradePanel.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Ids 1, 3, 4, 8, 9 and 11 match the updateLiveDataRegistration calls in executeBindings. Ids
    // 0, 2, 5, 6, 7, 10 and 12 are the included bindings. Any other id reports no change.
    switch (localFieldId) {
      case 0 :
        return onChangeSyncNewTrials((ViewBannerBinding) object, fieldId);
      case 1 :
        return onChangeViewModelSyncEnabledChangesBannerData((LiveData<BannerData>) object, fieldId);
      case 2 :
        return onChangeAppUpgradePanel((ViewBannerBinding) object, fieldId);
      case 3 :
        return onChangeViewModelNewTrialsBannerData((LiveData<BannerData>) object, fieldId);
      case 4 :
        return onChangeViewModelTrialsChangedBannerData((LiveData<BannerData>) object, fieldId);
      case 5 :
        return onChangeSyncTrialsChanged((ViewBannerBinding) object, fieldId);
      case 6 :
        return onChangeAppbar((IncToolbarBinding) object, fieldId);
      case 7 :
        return onChangeSyncOldUpload((ViewBannerBinding) object, fieldId);
      case 8 :
        return onChangeViewModelUpdateAppBannerData((LiveData<BannerData>) object, fieldId);
      case 9 :
        return onChangeViewModelToolbarData((MutableLiveData<ToolbarData>) object, fieldId);
      case 10 :
        return onChangeBottomStatusPanel((ViewBannerBinding) object, fieldId);
      case 11 :
        return onChangeViewModelLastSyncBannerData((LiveData<BannerData>) object, fieldId);
      case 12 :
        return onChangeSyncEnabledTrials((ViewBannerBinding) object, fieldId);
    }
    return false;
  }

  /**
   * In each handler, only a BR._all change sets the field's bit and returns true; any other field
   * id is ignored. The bits are 0x1 syncNewTrials, 0x2 syncEnabledChangesBannerData, 0x4
   * appUpgradePanel, 0x8 newTrialsBannerData, 0x10 trialsChangedBannerData, 0x20
   * syncTrialsChanged, 0x40 appbar, 0x80 syncOldUpload, 0x100 updateAppBannerData, 0x200
   * toolbarData, 0x400 bottomStatusPanel, 0x800 lastSyncBannerData and 0x1000 syncEnabledTrials.
   * 0x2000 is the view model and 0x4000 is invalidate-all.
   */
  private boolean onChangeSyncNewTrials(ViewBannerBinding SyncNewTrials, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelSyncEnabledChangesBannerData(
      LiveData<BannerData> ViewModelSyncEnabledChangesBannerData, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeAppUpgradePanel(ViewBannerBinding AppUpgradePanel, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelNewTrialsBannerData(
      LiveData<BannerData> ViewModelNewTrialsBannerData, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelTrialsChangedBannerData(
      LiveData<BannerData> ViewModelTrialsChangedBannerData, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeSyncTrialsChanged(ViewBannerBinding SyncTrialsChanged, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeAppbar(IncToolbarBinding Appbar, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeSyncOldUpload(ViewBannerBinding SyncOldUpload, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelUpdateAppBannerData(
      LiveData<BannerData> ViewModelUpdateAppBannerData, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x100L;
      }
      return true;
    }
    return false;
  }

  /**
   * This is the only handler that takes a MutableLiveData, matching the type of getToolbarData as
   * used below.
   */
  private boolean onChangeViewModelToolbarData(MutableLiveData<ToolbarData> ViewModelToolbarData,
      int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x200L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeBottomStatusPanel(ViewBannerBinding BottomStatusPanel, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x400L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelLastSyncBannerData(
      LiveData<BannerData> ViewModelLastSyncBannerData, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x800L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeSyncEnabledTrials(ViewBannerBinding SyncEnabledTrials, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1000L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are taken and cleared together under the lock. A change that arrives during this
    // pass therefore sets fresh bits for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData viewModelSyncEnabledChangesBannerDataGetValue = null;
    com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData viewModelNewTrialsBannerDataGetValue = null;
    com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData viewModelTrialsChangedBannerDataGetValue = null;
    com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel viewModel = mViewModel;
    com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData viewModelUpdateAppBannerDataGetValue = null;
    com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData viewModelToolbarDataGetValue = null;
    androidx.lifecycle.MutableLiveData<com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData> viewModelToolbarData = null;
    androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData> viewModelSyncEnabledChangesBannerData = null;
    androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData> viewModelUpdateAppBannerData = null;
    androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData> viewModelNewTrialsBannerData = null;
    androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData> viewModelTrialsChangedBannerData = null;
    androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData> viewModelLastSyncBannerData = null;
    com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData viewModelLastSyncBannerDataGetValue = null;

    // 0x6b1a is the union of the six LiveData bits (0x2, 0x8, 0x10, 0x100, 0x200 and 0x800) with
    // 0x2000 and 0x4000. When only include bits such as 0x1 or 0x40 are set, no LiveData is read.
    if ((dirtyFlags & 0x6b1aL) != 0) {


      // For example, after setViewModel, dirtyFlags is 0x2000, and 0x2000 & 0x6002 is non-zero, so
      // this field is fetched again from the new model.
      if ((dirtyFlags & 0x6002L) != 0) {

          if (viewModel != null) {
            // read viewModel.syncEnabledChangesBannerData
            viewModelSyncEnabledChangesBannerData = viewModel.getSyncEnabledChangesBannerData();
          }
          // The observer for slot 1 moves to the current LiveData, or is dropped when the value is
          // null. The id must stay equal to onFieldChange case 1.
          updateLiveDataRegistration(1, viewModelSyncEnabledChangesBannerData);


          if (viewModelSyncEnabledChangesBannerData != null) {
            // read viewModel.syncEnabledChangesBannerData.getValue()
            viewModelSyncEnabledChangesBannerDataGetValue = viewModelSyncEnabledChangesBannerData.getValue();
          }
      }
      if ((dirtyFlags & 0x6008L) != 0) {

          if (viewModel != null) {
            // read viewModel.newTrialsBannerData
            viewModelNewTrialsBannerData = viewModel.getNewTrialsBannerData();
          }
          // Slot 3 pairs with onFieldChange case 3.
          updateLiveDataRegistration(3, viewModelNewTrialsBannerData);


          if (viewModelNewTrialsBannerData != null) {
            // read viewModel.newTrialsBannerData.getValue()
            viewModelNewTrialsBannerDataGetValue = viewModelNewTrialsBannerData.getValue();
          }
      }
      if ((dirtyFlags & 0x6010L) != 0) {

          if (viewModel != null) {
            // read viewModel.trialsChangedBannerData
            viewModelTrialsChangedBannerData = viewModel.getTrialsChangedBannerData();
          }
          // Slot 4 pairs with onFieldChange case 4.
          updateLiveDataRegistration(4, viewModelTrialsChangedBannerData);


          if (viewModelTrialsChangedBannerData != null) {
            // read viewModel.trialsChangedBannerData.getValue()
            viewModelTrialsChangedBannerDataGetValue = viewModelTrialsChangedBannerData.getValue();
          }
      }
      if ((dirtyFlags & 0x6100L) != 0) {

          if (viewModel != null) {
            // read viewModel.updateAppBannerData
            viewModelUpdateAppBannerData = viewModel.getUpdateAppBannerData();
          }
          // Slot 8 pairs with onFieldChange case 8.
          updateLiveDataRegistration(8, viewModelUpdateAppBannerData);


          if (viewModelUpdateAppBannerData != null) {
            // read viewModel.updateAppBannerData.getValue()
            viewModelUpdateAppBannerDataGetValue = viewModelUpdateAppBannerData.getValue();
          }
      }
      if ((dirtyFlags & 0x6200L) != 0) {

          if (viewModel != null) {
            // read viewModel.toolbarData
            viewModelToolbarData = viewModel.getToolbarData();
          }
          // Slot 9 pairs with onFieldChange case 9, which casts to MutableLiveData.
          updateLiveDataRegistration(9, viewModelToolbarData);


          if (viewModelToolbarData != null) {
            // read viewModel.toolbarData.getValue()
            viewModelToolbarDataGetValue = viewModelToolbarData.getValue();
          }
      }
      if ((dirtyFlags & 0x6800L) != 0) {

          if (viewModel != null) {
            // read viewModel.lastSyncBannerData
            viewModelLastSyncBannerData = viewModel.getLastSyncBannerData();
          }
          // Slot 11 pairs with onFieldChange case 11.
          updateLiveDataRegistration(11, viewModelLastSyncBannerData);


          if (viewModelLastSyncBannerData != null) {
            // read viewModel.lastSyncBannerData.getValue()
            viewModelLastSyncBannerDataGetValue = viewModelLastSyncBannerData.getValue();
          }
      }
    }
    // Each setter uses the same mask as its read block, so a value is pushed only when its
    // LiveData was just re-read. A null model or an unset LiveData pushes null.
    if ((dirtyFlags & 0x6100L) != 0) {

      this.appUpgradePanel.setBannerData(viewModelUpdateAppBannerDataGetValue);
    }
    if ((dirtyFlags & 0x6200L) != 0) {

      this.appbar.setToolbarData(viewModelToolbarDataGetValue);
    }
    if ((dirtyFlags & 0x6800L) != 0) {

      this.bottomStatusPanel.setBannerData(viewModelLastSyncBannerDataGetValue);
    }
    if ((dirtyFlags & 0x6002L) != 0) {

      this.syncEnabledTrials.setBannerData(viewModelSyncEnabledChangesBannerDataGetValue);
    }
    if ((dirtyFlags & 0x6008L) != 0) {

      this.syncNewTrials.setBannerData(viewModelNewTrialsBannerDataGetValue);
    }
    if ((dirtyFlags & 0x6010L) != 0) {

      this.syncTrialsChanged.setBannerData(viewModelTrialsChangedBannerDataGetValue);
    }
    // The includes run their pending bindings after the setters, so the data set just above
    // reaches their views within this same pass.
    executeBindingsOn(appbar);
    executeBindingsOn(syncOldUpload);
    executeBindingsOn(syncEnabledTrials);
    executeBindingsOn(syncNewTrials);
    executeBindingsOn(syncTrialsChanged);
    executeBindingsOn(bottomStatusPanel);
    executeBindingsOn(appUpgradePanel);
  }
}
