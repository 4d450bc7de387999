/*
 * Binds one trial row. Whenever its TrialItemData is set, executeBindings reads every property of
 * it once and pushes the values into the row's text views, check box, sync image and visibility
 * adapters. Clicks on the row and on the check box go back to the same item, and so does a long
 * click on the row. mDirtyFlags holds two bits under this object's lock: 0x1 marks new item data,
 * and 0x2, set by invalidateAll, forces a full pass that also attaches the listeners. setItemData
 * and invalidateAll only mark bits and request a rebind; executeBindings takes a snapshot of the
 * bits, clears them, then applies them.
 */
package com.belvania.fieldtrials.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * Passed as the listener to each callback object built in the constructor, so their events arrive
 * at _internalCallbackOnLongClick or _internalCallbackOnClick.
 */
public class ItemViewTriallistByTrialBindingImpl extends ItemViewTriallistByTrialBinding implements com.belvania.fieldtrials.generated.callback.OnLongClickListener.Listener, com.belvania.fieldtrials.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views with an id but no bound value; they take slots 10 to 14 of the bindings array,
        // after the root at 0 and the bound views at 1 to 9.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.subtitle_container, 10);
        sViewsWithIds.put(R.id.subtitle_label, 11);
        sViewsWithIds.put(R.id.description_container, 12);
        sViewsWithIds.put(R.id.description_label, 13);
        sViewsWithIds.put(R.id.enabled_label, 14);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    private final android.view.View.OnLongClickListener mCallback6;
    /**
     * Click listener for the check box (id 3); mCallback5 (id 1) handles the whole row and
     * mCallback6 (id 2) handles its long click.
     */
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback5;

    public ItemViewTriallistByTrialBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the size of the bindings array: the root at 0, bound views 1 to 9 and id-only
        // views 10 to 14.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ItemViewTriallistByTrialBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observed local fields, then the views in the order the base class takes them;
        // the index decides which field gets which view, e.g. bindings[9] is the check box and
        // bindings[1] the title.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[9]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        // Clears the tag on each bound view once it is stored; the id-only containers and labels
        // are left as they are.
        this.checkboxEnabled.setTag(null);
        this.cornerLabel.setTag(null);
        this.description.setTag(null);
        this.enabledContainer.setTag(null);
        this.imageSyncEnabled.setTag(null);
        // The root RelativeLayout at index 0 is not a base-class field; it is kept here to carry
        // the row's click and long-click listeners.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.missingMeasurements.setTag(null);
        this.subtitle.setTag(null);
        this.title.setTag(null);
        this.trialDescription.setTag(null);
        // Links the root view to this binding.
        setRootTag(root);
        // listeners
        mCallback6 = new com.belvania.fieldtrials.generated.callback.OnLongClickListener(this, 2);
        // Ids 1 and 3 are the sourceId values _internalCallbackOnClick switches on; id 2 goes to
        // the long-click handler, which ignores it.
        mCallback7 = new com.belvania.fieldtrials.generated.callback.OnClickListener(this, 3);
        mCallback5 = new com.belvania.fieldtrials.generated.callback.OnClickListener(this, 1);
        // Runs after all three listeners exist so the first pass can attach them; it replaces the
        // all-ones starting value of mDirtyFlags with just 0x2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs, so a pending 0x1 bit is absorbed; 0x2 alone still passes the
        // 0x3 test in executeBindings and rebinds every value.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones starting value, means a pass is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the same id setItemData reports to notifyPropertyChanged; any other id returns
        // false, so the caller learns this layout has no such variable.
        if (2 == variableId) {
            setItemData((com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItemData(@Nullable com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData ItemData) {
        // The field is written before the flag, so a pass started by the flag sees the new item.
        this.mItemData = ItemData;
        synchronized(this) {
            // Only 0x1 is added, so a new item does not reattach listeners; the 0x3 test in
            // executeBindings still rebinds all values.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields were registered (0 was passed to the base constructor), so no field
        // change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock; a setItemData call that lands after this sets its bit
        // again and gets its own pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int ItemDataDescriptionVisibility = 0;
        java.lang.String ItemDataTrialTypeName = null;
        java.lang.Integer ItemDataMeasurementsToCollect = null;
        boolean ItemDataToggleSyncOn = false;
        java.lang.Integer ItemDataMeasurementsCount = null;
        java.lang.String ItemDataCropName = null;
        boolean notItemDataToggleSyncOn = false;
        boolean ItemDataSyncEnabled = false;
        java.lang.String ItemDataDescription = null;
        java.lang.String ItemDataScheduledPlantingDate = null;
        boolean ItemDataShowMeasurementCount = false;
        java.lang.String ItemDataTitle = null;
        java.lang.String ItemDataMeasurementsCountJavaLangObjectNullItemDataMeasurementsCountItemDa = null;
        // Reads mItemData once, so every value below comes from the same item even if it is
        // replaced during the pass.
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData ItemData = mItemData;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item every local keeps its default: flags false, visibility 0, texts
                // and counts null.
                if (ItemData != null) {
                    // read ItemData.showMeasurementCount
                    ItemDataShowMeasurementCount = ItemData.getShowMeasurementCount();
                    // read ItemData.descriptionVisibility
                    ItemDataDescriptionVisibility = ItemData.getDescriptionVisibility();
                    // read ItemData.trialTypeName
                    ItemDataTrialTypeName = ItemData.getTrialTypeName();
                    // read ItemData.toggleSyncOn
                    ItemDataToggleSyncOn = ItemData.getToggleSyncOn();
                    // read ItemData.syncEnabled
                    ItemDataSyncEnabled = ItemData.getSyncEnabled();
                    // read ItemData.measurementsCount
                    ItemDataMeasurementsCount = ItemData.getMeasurementsCount();
                    // read ItemData.cropName
                    ItemDataCropName = ItemData.getCropName();
                    // read ItemData.description
                    ItemDataDescription = ItemData.getDescription();
                    // read ItemData.scheduledPlantingDate
                    ItemDataScheduledPlantingDate = ItemData.getScheduledPlantingDate();
                    // read ItemData.title
                    ItemDataTitle = ItemData.getTitle();
                    // read ItemData.measurementsToCollect
                    ItemDataMeasurementsToCollect = ItemData.getMeasurementsToCollect();
                }


                // read !ItemData.toggleSyncOn
                notItemDataToggleSyncOn = !ItemDataToggleSyncOn;
            // read `` + ItemData.measurementsCount
            java.lang.String ItemDataMeasurementsCountJavaLangObjectNull = "" + ItemDataMeasurementsCount;
        // read `` + ItemData.measurementsCount + `/`
        java.lang.String ItemDataMeasurementsCountJavaLangObjectNullItemDataMeasurementsCount = ItemDataMeasurementsCountJavaLangObjectNull + ("/");
        // read `` + ItemData.measurementsCount + `/` + ItemData.measurementsToCollect
        ItemDataMeasurementsCountJavaLangObjectNullItemDataMeasurementsCountItemDa = ItemDataMeasurementsCountJavaLangObjectNullItemDataMeasurementsCount + ItemDataMeasurementsToCollect;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The check box shows syncEnabled, and the same value picks the sync image through
            // bindTrialSyncEnabledImage below.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkboxEnabled, ItemDataSyncEnabled);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cornerLabel, ItemDataScheduledPlantingDate);
            // cornerLabel and imageSyncEnabled receive the negation of toggleSyncOn, while
            // enabledContainer receives it unchanged, so they are on opposite sides of the same
            // flag.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.cornerLabel, notItemDataToggleSyncOn);
            // The description view shows the trial type name; the item's own description goes to
            // trialDescription.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, ItemDataTrialTypeName);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.enabledContainer, ItemDataToggleSyncOn);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindTrialSyncEnabledImage(this.imageSyncEnabled, ItemDataSyncEnabled);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.imageSyncEnabled, notItemDataToggleSyncOn);
            // Example: measurementsCount 3 and measurementsToCollect 5 give the text 3/5; with a
            // null item both Integers are null and string concatenation yields null/null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.missingMeasurements, ItemDataMeasurementsCountJavaLangObjectNullItemDataMeasurementsCountItemDa);
            // The count text is always set, but its visibility follows showMeasurementCount.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.missingMeasurements, ItemDataShowMeasurementCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitle, ItemDataCropName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, ItemDataTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.trialDescription, ItemDataDescription);
            // descriptionVisibility goes straight to setVisibility, so it must be one of View's
            // visibility constants; a null item gives 0, which is View.VISIBLE.
            this.trialDescription.setVisibility(ItemDataDescriptionVisibility);
        }
        // Listeners are attached only on a full pass (bit 0x2), which comes from invalidateAll;
        // they read mItemData at click time, so replacing the item needs no reattachment.
        if ((dirtyFlags & 0x2L) != 0) {

            this.checkboxEnabled.setOnClickListener(mCallback7);
            this.mboundView0.setOnClickListener(mCallback5);
            this.mboundView0.setOnLongClickListener(mCallback6);
        }
    }
    // callback impls
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // ItemData
        com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData ItemData = mItemData;
        // ItemData != null
        boolean ItemDataJavaLangObjectNull = false;
        // ItemData.itemLongClicked()
        boolean ItemDataItemLongClicked = false;



        // The long click counts as consumed only if the item exists and itemLongClicked returns
        // true; with no item it returns false and the system treats it as unhandled.
        ItemDataJavaLangObjectNull = (ItemData) != (null);
        if (ItemDataJavaLangObjectNull) {



            ItemDataItemLongClicked = ItemData.itemLongClicked();
        }
        return ItemDataItemLongClicked;
    }
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the id a click callback was built with: 1 for the row, 3 for the check box;
        // any other id does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // ItemData.itemClicked()
                // ItemData
                com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData ItemData = mItemData;
                // ItemData != null
                boolean ItemDataJavaLangObjectNull = false;



                // Resolved at click time, so a click after the item is cleared is ignored.
                ItemDataJavaLangObjectNull = (ItemData) != (null);
                if (ItemDataJavaLangObjectNull) {



                    ItemData.itemClicked();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // ItemData.checkBoxClicked()
                // ItemData
                com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData ItemData = mItemData;
                // ItemData != null
                boolean ItemDataJavaLangObjectNull = false;



                ItemDataJavaLangObjectNull = (ItemData) != (null);
                if (ItemDataJavaLangObjectNull) {



                    // The check box's checked state is not read here; what the box shows is set
                    // only from syncEnabled in executeBindings.
                    ItemData.checkBoxClicked();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): itemData
        flag 1 (0x2L): null
    flag mapping end*/
}
