/*
 * Binds a banner. setBannerData stores a BannerData, and executeBindings applies its background
 * color, visibility, message text and the two button labels, hiding a button whose label is null.
 * Each button click re-reads the current banner data and calls its negative or positive handler if
 * the data is not null. mDirtyFlags, guarded by this binding's lock, uses 0x1 for new banner data
 * and 0x2 for the full pass requested by invalidateAll, which alone attaches the button listeners.
 */
package com.belvania.fieldtrials.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * Receives clicks from mCallback3 (negative button, id 1) and mCallback4 (positive button, id 2).
 */
public class ViewBannerBindingImpl extends ViewBannerBinding implements com.belvania.fieldtrials.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The guideline and flow have ids only; they take slots 4 and 5, after the root at 0 and
        // the bound views at 1 to 3.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 4);
        sViewsWithIds.put(R.id.flow, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;

    public ViewBannerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 slots: root, text, the two buttons, guideline and flow.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ViewBannerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order matters: bindings[2] is the negative button and bindings[3] the positive one,
        // matching callback ids 1 and 2.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.helper.widget.Flow) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        // The root is kept so its background and visibility can be set.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // flow and guideline are not cleared here, as they were found by id.
        this.mboundView0.setTag(null);
        this.negativeButton.setTag(null);
        this.positiveButton.setTag(null);
        this.text.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.belvania.fieldtrials.generated.callback.OnClickListener(this, 1);
        mCallback4 = new com.belvania.fieldtrials.generated.callback.OnClickListener(this, 2);
        // Runs after both callbacks exist so the first pass can attach them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x2 forces all values and both listeners on the next pass.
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
        // 1 is the id setBannerData passes to notifyPropertyChanged; any other id returns false.
        if (1 == variableId) {
            setBannerData((com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setBannerData(@Nullable com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData BannerData) {
        this.mBannerData = BannerData;
        synchronized(this) {
            // Adds only 0x1, so values rebind and the listeners stay as they are.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // 0 local fields were registered, so no field change ever arrives.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock; a later setBannerData sets its bit again and gets
            // its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int ItemDataBackgroundColor = 0;
        java.lang.String ItemDataPositiveButtonText = null;
        java.lang.String ItemDataNegativeButtonText = null;
        java.lang.String ItemDataText = null;
        boolean ItemDataVisible = false;
        boolean ItemDataPositiveButtonTextJavaLangObjectNull = false;
        boolean ItemDataNegativeButtonTextJavaLangObjectNull = false;
        // Read once, so the pass uses a single BannerData even if it is replaced meanwhile.
        com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData ItemData = mBannerData;

        if ((dirtyFlags & 0x3L) != 0) {



                // With null data the color stays 0, visible false and all texts null, which hides
                // both buttons.
                if (ItemData != null) {
                    // read ItemData.backgroundColor
                    ItemDataBackgroundColor = ItemData.getBackgroundColor();
                    // read ItemData.positiveButtonText
                    ItemDataPositiveButtonText = ItemData.getPositiveButtonText();
                    // read ItemData.negativeButtonText
                    ItemDataNegativeButtonText = ItemData.getNegativeButtonText();
                    // read ItemData.text
                    ItemDataText = ItemData.getText();
                    // read ItemData.visible
                    ItemDataVisible = ItemData.getVisible();
                }


                // read ItemData.positiveButtonText != null
                ItemDataPositiveButtonTextJavaLangObjectNull = (ItemDataPositiveButtonText) != (null);
                // read ItemData.negativeButtonText != null
                ItemDataNegativeButtonTextJavaLangObjectNull = (ItemDataNegativeButtonText) != (null);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The int color becomes a ColorDrawable for the root's background; with null data it
            // is 0, which is fully transparent.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(ItemDataBackgroundColor));
            // The visibility of the whole banner follows visible, applied after the background.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.mboundView0, ItemDataVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.negativeButton, ItemDataNegativeButtonText);
            // Example: a null negativeButtonText and a non-null positiveButtonText pass false to
            // the negative button and true to the positive one.
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.negativeButton, ItemDataNegativeButtonTextJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.positiveButton, ItemDataPositiveButtonText);
            com.belvania.fieldtrials.mvvm.bindingadapter.BindingAdaptersKt.bindVisibility(this.positiveButton, ItemDataPositiveButtonTextJavaLangObjectNull);
            // The message text has no visibility binding of its own.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.text, ItemDataText);
        }
        // Listeners are attached only on the full pass from invalidateAll; they look up
        // mBannerData when clicked.
        if ((dirtyFlags & 0x2L) != 0) {

            this.negativeButton.setOnClickListener(mCallback3);
            this.positiveButton.setOnClickListener(mCallback4);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // 1 is the negative button's callback and 2 the positive one's; any other id does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // ItemData.negativeButtonClicked()
                // ItemData
                com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData ItemData = mBannerData;
                // ItemData != null
                boolean ItemDataJavaLangObjectNull = false;



                // A click while no banner data is set is ignored.
                ItemDataJavaLangObjectNull = (ItemData) != (null);
                if (ItemDataJavaLangObjectNull) {




                    ItemData.negativeButtonClicked();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // ItemData.positiveButtonClicked()
                // ItemData
                com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData ItemData = mBannerData;
                // ItemData != null
                boolean ItemDataJavaLangObjectNull = false;



                ItemDataJavaLangObjectNull = (ItemData) != (null);
                if (ItemDataJavaLangObjectNull) {




                    ItemData.positiveButtonClicked();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bannerData
        flag 1 (0x2L): null
    flag mapping end*/
}
