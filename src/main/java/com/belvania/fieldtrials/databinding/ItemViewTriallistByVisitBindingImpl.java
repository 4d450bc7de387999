/*
 * Binds one visit row. setItemData stores a VisitItemData, and executeBindings reads its date,
 * title, sites, missing-measurement text and next-to-collect flag. It shows each text and hides
 * the date, sites and measurement text when their value is null. mDirtyFlags, guarded by this
 * binding's lock, uses 0x1 for new item data and 0x2 for the full pass from invalidateAll, which
 * also attaches the single row click listener. When the row is clicked, the handler fetches the
 * current item and calls itemClicked only if it is not null.
 */
package com.belvania.fieldtrials.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Serves as the listener for mCallback8, the row's only click callback.
 */
public class ItemViewTriallistByVisitBindingImpl extends ItemViewTriallistByVisitBinding implements com.belvania.fieldtrials.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Every view carries a binding tag, so no id-only views are listed.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback8;

    public ItemViewTriallistByVisitBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 slots: the root at 0 and the six bound views at 1 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ItemViewTriallistByVisitBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Index order decides which field gets which view: daySeparator is 1, today 2, title 3,
        // date 4, sites 5, missingMeasurements 6.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.view.View) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.date.setTag(null);
        this.daySeparator.setTag(null);
        // The root is kept here only to receive the row click listener.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.missingMeasurements.setTag(null);
        this.sites.setTag(null);
        this.title.setTag(null);
        this.today.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new com.belvania.fieldtrials.generated.callback.OnClickListener(this, 1);
        // Called last so the first pass finds mCallback8 ready; it replaces the all-ones starting
        // value of mDirtyFlags with 0x2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment: 0x2 passes the 0x3 test for values and also reattaches the
                // listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 matches the id setItemData sends to notifyPropertyChanged; any other id returns false.
        if (2 == variableId) {
            setItemData((com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItemData(@Nullable com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData ItemData) {
        this.mItemData = ItemData;
        synchronized(this) {
            // Only 0x1 is set, so the next pass rebinds values without touching the listener.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, since 0 local fields were passed up.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a later setItemData starts a new pass instead
            // of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean ItemDataTodayVisible = false;
        java.lang.String ItemDataDate = null;
        java.lang.CharSequence ItemDataSites = null;
        java.lang.String ItemDataMissingMeasurements = null;
        java.lang.String ItemDataTitle = null;
        boolean ItemDataDateJavaLangObjectNull = false;
        boolean ItemDataIsNextToCollect = false;
        boolean javaLangObjectNull = false;
        boolean javaLangObjectNull1 = false;
        // One read of mItemData keeps the pass consistent if the item is swapped meanwhile.
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData ItemData = mItemData;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item the texts stay null and every visibility flag stays false.
                if (ItemData != null) {
                    // read ItemData.getDate()
                    ItemDataDate = ItemData.getDate();
                    // read ItemData.missingMeasurements
                    ItemDataMissingMeasurements = ItemData.getMissingMeasurements();
                    // read ItemData.title
                    ItemDataTitle = ItemData.getTitle();
                    // read ItemData.sites
                    ItemDataSites = ItemData.getSites();
                    // read ItemData.isNextToCollect()
                    ItemDataIsNextToCollect = ItemData.isNextToCollect();
                }


                // read ItemData.getDate() != null
                ItemDataDateJavaLangObjectNull = (ItemDataDate) != (null);
                // read ItemData.getMissingMeasurements() != null
                javaLangObjectNull = (ItemDataMissingMeasurements) != (null);
                // read ItemData.getSites() != null
                javaLangObjectNull1 = (ItemDataSites) != (null);


                // read ItemData.isNextToCollect()
                ItemDataTodayVisible = ItemDataIsNextToCollect;
        }
        // Example: date set, sites null and missingMeasurements set give true for the date and
        // measurement views and false for sites; isNextToCollect true passes true to both
        // daySeparator and today.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.date, ItemDataDate);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.date, ItemDataDateJavaLangObjectNull);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.daySeparator, ItemDataTodayVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.missingMeasurements, ItemDataMissingMeasurements);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.missingMeasurements, javaLangObjectNull);
            // sites stays a CharSequence rather than a String and goes to bindLinkableText instead
            // of setText.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindLinkableText(this.sites, ItemDataSites);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.sites, javaLangObjectNull1);
            // title has no visibility binding, so it keeps its laid-out visibility even when null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, ItemDataTitle);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.today, ItemDataTodayVisible);
        }
        // Only a full pass attaches the listener; the listener reads mItemData at click time.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView0.setOnClickListener(mCallback8);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // ItemData != null
        boolean ItemDataJavaLangObjectNull = false;
        // ItemData
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData ItemData = mItemData;



        // sourceId is not checked, because mCallback8 is the only callback; a click with no item
        // does nothing.
        ItemDataJavaLangObjectNull = (ItemData) != (null);
        if (ItemDataJavaLangObjectNull) {




            ItemData.itemClicked();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): itemData
        flag 1 (0x2L): null
    flag mapping end*/
}
