/*
 * Keeps the trial filter screen in step with its TrialFilterViewModel by observing seven LiveData
 * fields and copying their values into the toolbar include, the close button, four spinners and
 * two row layouts. Each source owns one bit in mDirtyFlags; an observer callback, a new view model
 * or invalidateAll sets bits, requestRebind schedules a pass, and executeBindings takes and clears
 * the bits, re-reads only the sources whose masks match, then applies those values to the views.
 * The observer slot numbers passed to updateLiveDataRegistration are the ones onFieldChange
 * switches on, so each callback sets the bit of the field it watches. The appBar include is
 * invalidated, given the lifecycle owner and executed along with this binding.
 */
package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel;

public class FragmentTrialFilterBindingImpl extends FragmentTrialFilterBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Nine binding slots; the root at slot 0 holds the inc_toolbar include, which lands in
        // slot 8.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"inc_toolbar"},
            new int[] {8},
            new int[] {R.layout.inc_toolbar});
        // No views are found by id alone; every bound view comes from the slot array.
        sViewsWithIds = null;
    }
    /**
     * The root and the two row layouts at slots 2 and 4 have no public field; mboundView2 and
     * mboundView4 take their visibility from partnersVisibility and customersVisibility.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;
    @NonNull
    private final android.widget.LinearLayout mboundView4;

    public FragmentTrialFilterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills an array of nine entries, which the
        // private constructor casts into fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentTrialFilterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order: 1 crop, 3 partner, 5 customer and 6 show-sync spinner, 7 close button, 8
        // toolbar include; slots 0, 2 and 4 are layouts.
        super(bindingComponent, root, 9
            , (com.belvania.fieldtrials.databinding.IncToolbarBinding) bindings[8]
            , (androidx.appcompat.widget.AppCompatButton) bindings[7]
            , (com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner) bindings[1]
            , (com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner) bindings[5]
            , (com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner) bindings[3]
            , (com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner) bindings[6]
            );
        // Registering the include lets this binding observe it and run its bindings in
        // executeBindings.
        setContainedBinding(this.appBar);
        this.close.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (android.widget.LinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.selectCrop.setTag(null);
        this.selectCustomer.setTag(null);
        this.selectPartner.setTag(null);
        this.selectShowSyncEnabled.setTag(null);
        // Ties the root view to this binding so it can be looked up from the root later.
        setRootTag(root);
        // Marks everything dirty, so the first pass reads every source and sets every view even
        // before a view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x400 is bit 10, which every read mask below includes, so this one assignment
                // forces every source to be re-read and every view to be set; it replaces any bits
                // already pending.
                mDirtyFlags = 0x400L;
        }
        // The include keeps its own flags, so it is invalidated separately.
        appBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any pending bit, including bit 0 from the appBar, counts as pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The include's pending work also counts, since executeBindings runs it too.
        if (appBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 4 is the binding id of the viewModel variable
        if (4 == variableId) {
            setViewModel((com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel) variable);
        }
        else {
            // Unknown ids are reported with false and leave the binding unchanged.
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable TrialFilterViewModel ViewModel) {
        // The field is written before the flag, so the next pass reads the new model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 9 is part of every read mask, so a new or null model re-reads and re-registers
            // all seven LiveData fields; for example 0x200 & 0x640 = 0x200, so the partners
            // visibility block runs, and likewise every other block.
            mDirtyFlags |= 0x200L;
        }
        // Property id 4 is viewModel, the same id setVariable accepts.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The include gets the same owner, so its own LiveData observers follow the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        appBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the observer slot, and it equals the flag bit it sets: 0 is the appBar
        // include, 1 to 8 are the view model's LiveData fields, for example slot 6 sets 0x40,
        // which is 1 << 6. Each case casts the object to the type observed in that slot.
        switch (localFieldId) {
            case 0 :
                return onChangeAppBar((com.belvania.fieldtrials.databinding.IncToolbarBinding) object, fieldId);
            case 1 :
                return onChangeViewModelCustomersVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeViewModelShowSyncEnabledFilterData((androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData>) object, fieldId);
            case 3 :
                return onChangeViewModelCropFilterData((androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData>) object, fieldId);
            case 4 :
                return onChangeViewModelToolbarData((androidx.lifecycle.MutableLiveData<com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData>) object, fieldId);
            case 5 :
                return onChangeViewModelButtonData((androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData>) object, fieldId);
            case 6 :
                return onChangeViewModelPartnersVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 7 :
                return onChangeViewModelPartnerFilterData((androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData>) object, fieldId);
            case 8 :
                return onChangeViewModelCustomerFilterData((androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData>) object, fieldId);
        }
        // Slots outside 0 to 8 are not observed, so they never cause a rebind.
        return false;
    }
    private boolean onChangeAppBar(com.belvania.fieldtrials.databinding.IncToolbarBinding AppBar, int fieldId) {
        // Only field id 0 marks the bit; returning true asks for a rebind, while false leaves the
        // flags as they were.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCustomersVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelCustomersVisibility, int fieldId) {
        // Every LiveData handler below follows the same pattern, setting only the bit of its own
        // source.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelShowSyncEnabledFilterData(androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> ViewModelShowSyncEnabledFilterData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCropFilterData(androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> ViewModelCropFilterData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelToolbarData(androidx.lifecycle.MutableLiveData<com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData> ViewModelToolbarData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelButtonData(androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData> ViewModelButtonData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPartnersVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelPartnersVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPartnerFilterData(androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> ViewModelPartnerFilterData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCustomerFilterData(androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> ViewModelCustomerFilterData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a change arriving during this pass sets
            // fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Locals start at null or 0, so a missing view model or LiveData binds null data and
        // visibility 0 to the views; View.VISIBLE is 0, so with no view model both rows show.
        int viewModelPartnersVisibilityGetValueInt = 0;
        int viewModelCustomersVisibilityGetValueInt = 0;
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelCustomersVisibility = null;
        com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData viewModelCropFilterDataGetValue = null;
        com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData viewModelCustomerFilterDataGetValue = null;
        com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData viewModelToolbarDataGetValue = null;
        com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData viewModelButtonDataGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelPartnersVisibility = null;
        com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData viewModelPartnerFilterDataGetValue = null;
        androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData> viewModelButtonData = null;
        com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData viewModelShowSyncEnabledFilterDataGetValue = null;
        androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> viewModelShowSyncEnabledFilterData = null;
        androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> viewModelCropFilterData = null;
        androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> viewModelPartnerFilterData = null;
        androidx.lifecycle.MutableLiveData<com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData> viewModelToolbarData = null;
        androidx.lifecycle.LiveData<com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData> viewModelCustomerFilterData = null;
        com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel viewModel = mViewModel;

        // 0x7fe covers bits 1 to 10; with only bit 0 (appBar) set, no view model field is read.
        if ((dirtyFlags & 0x7feL) != 0) {


            // Each mask is 0x600 plus one source bit, here 0x400 | 0x200 | 0x40, so
            // partnersVisibility is re-read on invalidateAll, a new view model or its own change;
            // if only partnerFilterData fires, dirty is 0x80 and matches only the 0x680 blocks.
            if ((dirtyFlags & 0x640L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.partnersVisibility
                        viewModelPartnersVisibility = viewModel.getPartnersVisibility();
                    }
                    // Points the observer in slot 6 at the current LiveData, or drops it when the
                    // model or field is null, so a replaced model's LiveData no longer marks bit
                    // 6.
                    updateLiveDataRegistration(6, viewModelPartnersVisibility);


                    // safeUnbox turns a null value into 0.
                    if (viewModelPartnersVisibility != null) {
                        // read viewModel.partnersVisibility.getValue()
                        viewModelPartnersVisibilityGetValueInt = ViewDataBinding.safeUnbox(viewModelPartnersVisibility.getValue());
                    }
            }
            // Mask 0x700 adds bit 8 (0x100) for customerFilterData, observed in slot 8.
            if ((dirtyFlags & 0x700L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.customerFilterData
                        viewModelCustomerFilterData = viewModel.getCustomerFilterData();
                    }
                    updateLiveDataRegistration(8, viewModelCustomerFilterData);


                    if (viewModelCustomerFilterData != null) {
                        // read viewModel.customerFilterData.getValue()
                        viewModelCustomerFilterDataGetValue = viewModelCustomerFilterData.getValue();
                    }
            }
            // Mask 0x602 adds bit 1 for customersVisibility, observed in slot 1.
            if ((dirtyFlags & 0x602L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.customersVisibility
                        viewModelCustomersVisibility = viewModel.getCustomersVisibility();
                    }
                    updateLiveDataRegistration(1, viewModelCustomersVisibility);


                    if (viewModelCustomersVisibility != null) {
                        // read viewModel.customersVisibility.getValue()
                        viewModelCustomersVisibilityGetValueInt = ViewDataBinding.safeUnbox(viewModelCustomersVisibility.getValue());
                    }
            }
            // Mask 0x604 adds bit 2 for showSyncEnabledFilterData, observed in slot 2.
            if ((dirtyFlags & 0x604L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.showSyncEnabledFilterData
                        viewModelShowSyncEnabledFilterData = viewModel.getShowSyncEnabledFilterData();
                    }
                    updateLiveDataRegistration(2, viewModelShowSyncEnabledFilterData);


                    if (viewModelShowSyncEnabledFilterData != null) {
                        // read viewModel.showSyncEnabledFilterData.getValue()
                        viewModelShowSyncEnabledFilterDataGetValue = viewModelShowSyncEnabledFilterData.getValue();
                    }
            }
            // Mask 0x620 adds bit 5 for buttonData, observed in slot 5.
            if ((dirtyFlags & 0x620L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.buttonData
                        viewModelButtonData = viewModel.getButtonData();
                    }
                    updateLiveDataRegistration(5, viewModelButtonData);


                    if (viewModelButtonData != null) {
                        // read viewModel.buttonData.getValue()
                        viewModelButtonDataGetValue = viewModelButtonData.getValue();
                    }
            }
            // Mask 0x610 adds bit 4 for toolbarData, observed in slot 4.
            if ((dirtyFlags & 0x610L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.toolbarData
                        viewModelToolbarData = viewModel.getToolbarData();
                    }
                    updateLiveDataRegistration(4, viewModelToolbarData);


                    if (viewModelToolbarData != null) {
                        // read viewModel.toolbarData.getValue()
                        viewModelToolbarDataGetValue = viewModelToolbarData.getValue();
                    }
            }
            // Mask 0x680 adds bit 7 for partnerFilterData, observed in slot 7.
            if ((dirtyFlags & 0x680L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.partnerFilterData
                        viewModelPartnerFilterData = viewModel.getPartnerFilterData();
                    }
                    updateLiveDataRegistration(7, viewModelPartnerFilterData);


                    if (viewModelPartnerFilterData != null) {
                        // read viewModel.partnerFilterData.getValue()
                        viewModelPartnerFilterDataGetValue = viewModelPartnerFilterData.getValue();
                    }
            }
            // Mask 0x608 adds bit 3 for cropFilterData, observed in slot 3.
            if ((dirtyFlags & 0x608L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.cropFilterData
                        viewModelCropFilterData = viewModel.getCropFilterData();
                    }
                    updateLiveDataRegistration(3, viewModelCropFilterData);


                    if (viewModelCropFilterData != null) {
                        // read viewModel.cropFilterData.getValue()
                        viewModelCropFilterDataGetValue = viewModelCropFilterData.getValue();
                    }
            }
        }
        // Views are set only after every needed value has been read, using the same masks, so each
        // view changes only when its own source, the model or everything was marked.
        if ((dirtyFlags & 0x610L) != 0) {

            // The toolbar value is handed to the include, whose own pass runs in executeBindingsOn
            // at the end.
            this.appBar.setToolbarData(viewModelToolbarDataGetValue);
        }
        if ((dirtyFlags & 0x620L) != 0) {

            com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData.bindData(this.close, viewModelButtonDataGetValue);
        }
        if ((dirtyFlags & 0x640L) != 0) {

            // The Integer from the LiveData goes straight to setVisibility, so it must hold one of
            // the View visibility constants.
            this.mboundView2.setVisibility(viewModelPartnersVisibilityGetValueInt);
        }
        if ((dirtyFlags & 0x602L) != 0) {

            this.mboundView4.setVisibility(viewModelCustomersVisibilityGetValueInt);
        }
        if ((dirtyFlags & 0x608L) != 0) {

            // Each spinner gets its BindableSpinnerData through BindableSpinner.bindData, null
            // included when there is no model or no value.
            com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner.bindData(this.selectCrop, viewModelCropFilterDataGetValue);
        }
        if ((dirtyFlags & 0x700L) != 0) {

            com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner.bindData(this.selectCustomer, viewModelCustomerFilterDataGetValue);
        }
        if ((dirtyFlags & 0x680L) != 0) {

            com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner.bindData(this.selectPartner, viewModelPartnerFilterDataGetValue);
        }
        if ((dirtyFlags & 0x604L) != 0) {

            com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner.bindData(this.selectShowSyncEnabled, viewModelShowSyncEnabledFilterDataGetValue);
        }
        // Runs the include's pending bindings in the same pass, after it has received its toolbar
        // data.
        executeBindingsOn(appBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): appBar
        flag 1 (0x2L): viewModel.customersVisibility
        flag 2 (0x4L): viewModel.showSyncEnabledFilterData
        flag 3 (0x8L): viewModel.cropFilterData
        flag 4 (0x10L): viewModel.toolbarData
        flag 5 (0x20L): viewModel.buttonData
        flag 6 (0x40L): viewModel.partnersVisibility
        flag 7 (0x80L): viewModel.partnerFilterData
        flag 8 (0x100L): viewModel.customerFilterData
        flag 9 (0x200L): viewModel
        flag 10 (0x400L): null
    flag mapping end*/
}
