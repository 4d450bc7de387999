/*
 * Binds a ToolbarViewModel to an included toolbar layout made of an app bar, a toolbar and a tab
 * layout. Changes are recorded as bits in mDirtyFlags under the instance lock: setViewModel sets
 * 0x1 and invalidateAll sets 0x2, and each then requests a rebind. executeBindings later takes and
 * clears those bits. When either bit is set, it reads title, subtitle, title resource id, menu
 * click handler and navigation action from the view model and pushes them into the toolbar.
 */
package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.ui.toolbar.ToolbarExtensionsKt;
import android.view.MenuItem;
import com.belvania.fieldtrials.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import toolbar.ToolbarViewModel;

public class IncToolbarBindingImpl extends IncToolbarBinding {

    /**
     * No nested included layouts are declared, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Puts the tab layout's id at slot 2 of the bindings array, the slot the private
        // constructor casts to TabLayout; slots 0 and 1 hold the app bar and toolbar.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabs_layout, 2);
    }

    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x2, so the
     * first executeBindings still runs.
     */
    private long mDirtyFlags = -1L;

    public IncToolbarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size 3 must cover the highest slot index used, which is 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private IncToolbarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 registers no observable fields, which is why onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
                , (com.google.android.material.appbar.AppBarLayout) bindings[0]
                , (com.google.android.material.tabs.TabLayout) bindings[2]
                , (androidx.appcompat.widget.Toolbar) bindings[1]
        );
        // Clears the tags these views carried for lookup during mapBindings.
        this.appBar.setTag(null);
        this.toolbar.setTag(null);
        this.setRootTag(root);
        // Schedules the first executeBindings; without it the toolbar would show no view-model
        // state until setViewModel is called.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 0x2 rather than OR-ing is enough because executeBindings treats 0x1 and
            // 0x2 alike through the 0x3 mask.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // 1 is the viewModel variable's id, the one setViewModel notifies.
        if (variableId == 1) {
            setViewModel((ToolbarViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable ToolbarViewModel ViewModel) {
        // Only the dirty bit is guarded by the lock; executeBindings reads mViewModel after it has
        // taken its snapshot.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        // Notifies id 1, the same id that setVariable accepts.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is observed, so no field change ever marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags together means a change that arrives during binding sets
        // fresh bits for another pass and is not lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ToolbarViewModel viewModel = mViewModel;
        java.lang.String viewModelTitle = null;
        java.lang.Integer viewModelTitleResId = null;
        Function1<MenuItem, Boolean> viewModelMenuItemClickHandler = null;
        java.lang.String viewModelSubtitle = null;
        Function0<Unit> viewModelNavigationAction = null;

        // Mask 0x3 joins the view-model bit and the invalidate-all bit. For example, flags 0x2
        // after invalidateAll give 0x2 & 0x3 = 0x2, so the values are read again.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null view model every local stays null, and those nulls are handed to the
                // toolbar setters below.
                if (viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
                    // read viewModel.titleResId
                    viewModelTitleResId = viewModel.getTitleResId();
                    // read viewModel.menuItemClickHandler
                    viewModelMenuItemClickHandler = viewModel.getMenuItemClickHandler();
                    // read viewModel.subtitle
                    viewModelSubtitle = viewModel.getSubtitle();
                    // read viewModel.navigationAction
                    viewModelNavigationAction = viewModel.getNavigationAction();
                }
        }
        // Same mask as the read above, so the setters run exactly when the values were just read.
        if ((dirtyFlags & 0x3L) != 0) {

                this.toolbar.setTitle(viewModelTitle);
                this.toolbar.setSubtitle(viewModelSubtitle);
                ToolbarExtensionsKt.setTitleResource(this.toolbar, viewModelTitleResId);
                ToolbarExtensionsKt.setMenuItemClickHandler(this.toolbar, viewModelMenuItemClickHandler);
                ToolbarExtensionsKt.setNavigationAction(this.toolbar, viewModelNavigationAction);
        }
    }

    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
