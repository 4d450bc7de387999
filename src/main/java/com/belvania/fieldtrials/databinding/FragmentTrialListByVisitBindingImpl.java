/*
 * Keeps the visit list screen in step with its view model and sends switch toggles back to it. The
 * visit list LiveData sets the empty message and the recycler's items, and the loading LiveData
 * sets the progress bar; each is observed in slot 0 or 1, and onFieldChange turns their changes
 * into dirty bits. executeBindings consumes bits it takes under the lock, and the 0x8 bit from
 * invalidateAll also attaches the switch's checked-change listener. That listener, mCallback9,
 * routes each toggle to _internalCallbackOnCheckedChanged, which passes the new checked state to
 * hideCompletedChanged when a view model is set.
 */
package com.belvania.fieldtrials.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.BR;

public class FragmentTrialListByVisitBindingImpl extends FragmentTrialListByVisitBinding implements com.belvania.fieldtrials.generated.callback.OnCheckedChangeListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No view needs an id lookup; all five slots come from the layout's tagged views.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Created in the constructor with source id 1, which comes back as sourceId on each toggle.
     */
    @Nullable
    private final android.widget.CompoundButton.OnCheckedChangeListener mCallback9;

    public FragmentTrialListByVisitBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentTrialListByVisitBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order in the layout: 1 is the switch, 2 the recycler, 3 the message and 4 the
        // progress bar.
        super(bindingComponent, root, 2
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ProgressBar) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            );
        this.excludeDoneSwitch.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.message.setTag(null);
        this.progressBar.setTag(null);
        this.trialList.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new com.belvania.fieldtrials.generated.callback.OnCheckedChangeListener(this, 1);
        // Runs after mCallback9 is assigned, so the first bind can attach a non-null listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask used by executeBindings, so this one bit requests the
                // listener, the list and the loading state together.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero flags mean some change has not been applied to the views yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 4 is the viewModel variable; other ids return false.
        if (4 == variableId) {
            setViewModel((com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 falls under both 0xd and 0xe, so switching view models rereads both LiveData and
            // moves both observers.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the visit list and slot 1 is loading, as registered in executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelVisitList((androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData>>) object, fieldId);
            case 1 :
                return onChangeViewModelIsLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelVisitList(androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData>> ViewModelVisitList, int fieldId) {
        // Only BR._all counts as a change; other field ids set no bit and return false.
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
        // Snapshot and clear under the lock so a change that arrives during this pass is kept for
        // the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel viewModel = mViewModel;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsLoading = null;
        java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData> viewModelVisitListGetValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData>> viewModelVisitList = null;
        boolean viewModelIsLoadingGetValueInt2Int0 = false;
        boolean viewModelVisitList0 = false;
        java.lang.Boolean viewModelIsLoadingGetValue = null;

        if ((dirtyFlags & 0xfL) != 0) {



                // Example: if only loading changed (0x2), 0x2 & 0xd is 0, so the visit list is
                // neither reread nor re-registered.
                if ((dirtyFlags & 0xdL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.visitList
                            viewModelVisitList = viewModel.getVisitList();
                        }
                        // Registering null when there is no view model or list drops slot 0's hold
                        // on any earlier list.
                        updateLiveDataRegistration(0, viewModelVisitList);

                        if (viewModelVisitList != null) {
                            // read viewModel.visitList.getValue()
                            viewModelVisitListGetValue = viewModelVisitList.getValue();
                        }


                        // read viewModel.visitList.getValue().size()
                        viewModelVisitList0 = (viewModelVisitListGetValue != null ? viewModelVisitListGetValue.size() : 0) == 0;
                }
                // 0xe covers loading, the view model and a full refresh; a list-only change skips
                // this.
                if ((dirtyFlags & 0xeL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.isLoading
                            viewModelIsLoading = viewModel.isLoading();
                        }
                        updateLiveDataRegistration(1, viewModelIsLoading);

                        if (viewModelIsLoading != null) {
                            // read viewModel.isLoading.getValue()
                            viewModelIsLoadingGetValue = viewModelIsLoading.getValue();
                        }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isLoading.getValue())
                        viewModelIsLoadingGetValueInt2Int0 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsLoadingGetValue);
                }
        }
        // batch finished
        if ((dirtyFlags & 0x8L) != 0) {

            // This runs only on the full-refresh bit, so the listener is attached on the first
            // pass and after invalidateAll, not on every data change; the null
            // InverseBindingListener means the checked state is not written back into a bound
            // value.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.excludeDoneSwitch, mCallback9, (androidx.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // The message flag is true when the list is null or holds zero items; the recycler
            // receives the list, which may be null.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.message, viewModelVisitList0);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindItemViewModels(this.trialList, viewModelVisitListGetValue);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // A null loading value unboxes to false before it reaches the progress bar.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.progressBar, viewModelIsLoadingGetValueInt2Int0);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnCheckedChanged(int sourceId , android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // viewModel
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // A toggle that arrives before a view model is set is dropped.
        if (viewModelJavaLangObjectNull) {


            // callbackArg_1 is the switch's new checked state after the toggle.
            viewModel.hideCompletedChanged(callbackArg_1);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.visitList
        flag 1 (0x2L): viewModel.isLoading
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
