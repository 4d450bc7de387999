/*
 * Binds a trial list screen to its view model. The view model's trial list LiveData controls
 * whether an empty-list message shows and which items the recycler holds, and its loading LiveData
 * controls the visibility of a container layout. A new view model from setViewModel, or a LiveData
 * change reported through onFieldChange, only sets bits in mDirtyFlags and asks for a rebind.
 * executeBindings later takes and clears those bits under the lock, rereads only the LiveData the
 * bits cover, re-registers observers on them and passes the values to the project's binding
 * adapters. The bits are 0x1 trial list, 0x2 loading, 0x4 view model and 0x8 full refresh.
 */
package com.belvania.fieldtrials.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.BR;
import com.belvania.fieldtrials.R;

public class FragmentTrialListByTrialBindingImpl extends FragmentTrialListByTrialBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The progress bar has no bound expression, so it is found by its id and put into slot 4,
        // which the super call below reads as the ProgressBar.
        sViewsWithIds.put(R.id.progress_bar, 4);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView3;

    public FragmentTrialListByTrialBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a five-slot array, indices 0 to 4, from the inflated layout; a null
        // sIncludes means there are no included layouts to resolve.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentTrialListByTrialBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observer slots: slot 0 for the trial list and slot 1 for loading,
        // the same ids onFieldChange switches on.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[2]
            , (android.widget.ProgressBar) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clearing the tag removes the marker that let mapBindings find this view, so the view's
        // tag is free for other use.
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.RelativeLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.message.setTag(null);
        this.trialList.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, so the views show view model state before any change
        // event arrives.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing the initial all-ones value; 0x8 is in both
                // masks 0xd and 0xe, so the next pass reruns both branches.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 4 is the viewModel variable, the same id passed to notifyPropertyChanged; any other
        // id returns false so the caller knows it was not taken.
        if (4 == variableId) {
            setViewModel((com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 is in both 0xd and 0xe, so a new view model makes the next pass reread both
            // LiveData and move both observers.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration in executeBindings; unknown
        // slots report no rebind needed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTrialList((androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData>>) object, fieldId);
            case 1 :
                return onChangeViewModelIsLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTrialList(androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData>> ViewModelTrialList, int fieldId) {
        // Only a whole-object notification (BR._all) marks the list dirty; other field ids leave
        // the flags alone and return false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsLoading(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsLoading, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags together means a change that arrives during this pass sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel viewModel = mViewModel;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsLoading = null;
        java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData> viewModelTrialListGetValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData>> viewModelTrialList = null;
        boolean viewModelIsLoadingGetValueInt2Int0 = false;
        boolean viewModelTrialList0 = false;
        java.lang.Boolean viewModelIsLoadingGetValue = null;

        if ((dirtyFlags & 0xfL) != 0) {



                // 0xd is 0x1, 0x4 and 0x8 together: a list change, a new view model or a full
                // refresh. If only loading changed (0x2), 0x2 & 0xd is 0 and the list work is
                // skipped.
                if ((dirtyFlags & 0xdL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.trialList
                            viewModelTrialList = viewModel.getTrialList();
                        }
                        // Passing the possibly null LiveData moves slot 0 onto the current source,
                        // so an observer on an earlier view model's list does not keep marking
                        // this binding dirty.
                        updateLiveDataRegistration(0, viewModelTrialList);

                        // A null LiveData and a null value both leave the list null, which counts
                        // as size 0, so the empty flag becomes true.
                        if (viewModelTrialList != null) {
                            // read viewModel.trialList.getValue()
                            viewModelTrialListGetValue = viewModelTrialList.getValue();
                        }


                        // read viewModel.trialList.getValue().size()
                        viewModelTrialList0 = (viewModelTrialListGetValue != null ? viewModelTrialListGetValue.size() : 0) == 0;
                }
                // 0xe is 0x2, 0x4 and 0x8 together; a list-only change (0x1) gives 0x1 & 0xe of 0
                // and skips the loading read.
                if ((dirtyFlags & 0xeL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.isLoading
                            viewModelIsLoading = viewModel.isLoading();
                        }
                        updateLiveDataRegistration(1, viewModelIsLoading);

                        // A missing LiveData or value leaves the Boolean null, and safeUnbox turns
                        // that into false.
                        if (viewModelIsLoading != null) {
                            // read viewModel.isLoading.getValue()
                            viewModelIsLoadingGetValue = viewModelIsLoading.getValue();
                        }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isLoading.getValue())
                        viewModelIsLoadingGetValueInt2Int0 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsLoadingGetValue);
                }
        }
        // batch finished
        if ((dirtyFlags & 0xeL) != 0) {

            // The loading flag drives the container layout around the progress bar, not the bar
            // itself.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.mboundView3, viewModelIsLoadingGetValueInt2Int0);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // The message receives true exactly when the list is null or empty; the recycler gets
            // the list itself, which may be null.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.message, viewModelTrialList0);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindItemViewModels(this.trialList, viewModelTrialListGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.trialList
        flag 1 (0x2L): viewModel.isLoading
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
