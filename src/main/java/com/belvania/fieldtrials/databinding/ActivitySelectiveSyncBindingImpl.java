/*
 * Connects the selective sync screen's views to LiveData values on SyncSettingsViewModel, and
 * tracks what changed with dirty bits. Each observed LiveData reports through onFieldChange, which
 * sets one bit in mDirtyFlags. executeBindings then takes and clears those bits under the lock,
 * re-reads and re-registers only the flagged LiveData, and pushes the values into text,
 * visibility, progress and the included toolbar. invalidateAll sets the full-rebind bit, which
 * every mask in executeBindings contains, so the first pass reads everything and installs the
 * click listeners. Clicks on two buttons come back through _internalCallbackOnClick, which calls
 * the view model when one is present.
 */
package com.belvania.fieldtrials.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import auth.AuthUiBridge;
import callback.OnClickListener;
import com.belvania.fieldtrials.R;
import app.ui.toolbar.ToolbarExtensionsKt;
import app.sync.ui.SyncSettingsViewModel;
import toolbars.ToolbarViewModel;

/**
 * Serves as the listener for its own two click callbacks and tells them apart by the source id
 * they report.
 */
public class ActivitySelectiveSyncBindingImpl extends ActivitySelectiveSyncBinding implements OnClickListener.Listener {

    /**
     * Records that the root, index 0, includes inc_toolbar, whose binding lands in bindings slot
     * 10. mapBindings uses this to build the nested toolbar binding.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Null, so mapBindings gets no extra table of ids mapped to slots.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        IncludedLayouts localScopedIncludes = new ViewDataBinding.IncludedLayouts(11);
        localScopedIncludes.setIncludes(0, 
            new String[] {"inc_toolbar"},
            new int[] {10},
            new int[] {R.layout.inc_toolbar});
        sIncludes = localScopedIncludes;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    /**
     * Set on secondaryButton during a full rebind; it reports source id 2, which calls
     * onRestartClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    /**
     * Set on tertiaryButton during a full rebind; it reports source id 1, which calls
     * onLoginClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    /**
     * mapBindings walks root and fills an 11-slot array with the tagged views and the included
     * toolbar binding, which the private constructor then unpacks.
     */
    public ActivitySelectiveSyncBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivitySelectiveSyncBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base receives 12 as the local field count, one for each observable slot 0 to 11 in
        // onFieldChange. Array entries do not follow field order: titleText is entry 2, footerText
        // entry 1 and subtitleText entry 6.
        super(bindingComponent, root, 12
            , (IncToolbarBinding) bindings[10]
            , (AppCompatButton) bindings[9]
            , (Button) bindings[8]
            , (Button) bindings[7]
            , (TextView) bindings[2]
            , (TextView) bindings[6]
            , (TextView) bindings[4]
            , (ProgressBar) bindings[3]
            , (TextView) bindings[5]
            , (TextView) bindings[1]
            );
        // Registers the toolbar binding as contained in this one, so its rebind requests are
        // routed through this binding.
        setContainedBinding(this.toolbarBinding);
        // Clears the tags mapBindings used to find these views, so the views no longer carry
        // layout markers.
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.tertiaryButton.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.subtitleText.setTag(null);
        this.statusText.setTag(null);
        this.titleText.setTag(null);
        this.progressBar.setTag(null);
        this.detailText.setTag(null);
        this.footerText.setTag(null);
        // Tags the root with this binding, so a later lookup on the root through DataBindingUtil
        // finds it.
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 2);
        mCallback2 = new OnClickListener(this, 1);
        // Schedules the first full pass, which reads every value and installs the listeners.
        invalidateAll();
    }

    /**
     * Replaces all pending bits with 0x2000 alone. That bit passes every mask in executeBindings,
     * so it forces a complete re-read; the toolbar is invalidated too before a rebind is
     * requested.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2000L;
        }
        toolbarBinding.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work when this binding has any dirty bit or the contained toolbar has
     * pending work. The lock guards only the read of this binding's own flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * The false result tells the caller the id was not handled.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variable of this layout is set through the generic setter.
        return false;
    }

    /**
     * Sends a change from observable slot N to its handler. Slot numbers match the first argument
     * of each updateLiveDataRegistration call, so slot 3 is progressLive and slot 11 is
     * actionLive. An unknown slot returns false and requests nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeStateZero((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeStateOne((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeStateTwo((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeStateThree((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeStateFour((androidx.lifecycle.LiveData<ToolbarViewModel>) object, fieldId);
            case 5 :
                return onChangeStateFive((androidx.lifecycle.LiveData<AuthUiBridge>) object, fieldId);
            case 6 :
                return onChangeStateSix((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 7 :
                return onChangeStateSeven((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 8 :
                return onChangeStateEight((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 9 :
                return onChangeToolbar((IncToolbarBinding) object, fieldId);
            case 10 :
                return onChangeStateTen((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 11 :
                return onChangeStateEleven((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    /**
     * Each onChange handler follows the same rule: only fieldId 0 sets that slot's bit, here 0x1
     * for bannerLive, and returns true so a rebind follows. Any other id returns false.
     */
    private boolean onChangeStateZero(androidx.lifecycle.LiveData<java.lang.Boolean> StateZero, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateOne(androidx.lifecycle.LiveData<java.lang.String> StateOne, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateTwo(androidx.lifecycle.LiveData<java.lang.Boolean> StateTwo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateThree(androidx.lifecycle.LiveData<java.lang.String> StateThree, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateFour(androidx.lifecycle.LiveData<ToolbarViewModel> StateFour, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateFive(androidx.lifecycle.LiveData<AuthUiBridge> StateFive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateSix(androidx.lifecycle.LiveData<java.lang.Boolean> StateSix, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateSeven(androidx.lifecycle.LiveData<java.lang.String> StateSeven, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateEight(androidx.lifecycle.LiveData<java.lang.String> StateEight, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x200, which no mask in executeBindings contains, so a toolbar change re-reads no view
     * model value. The toolbar's own update runs in executeBindingsOn at the end of the pass.
     */
    private boolean onChangeToolbar(IncToolbarBinding Toolbar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateTen(androidx.lifecycle.LiveData<java.lang.String> StateTen, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateEleven(androidx.lifecycle.LiveData<java.lang.Integer> StateEleven, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the pending bits and clears them in one locked step. A change that arrives during
        // the pass sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the field once, so the whole pass works against a single view model even if the
        // field is reassigned meanwhile.
        SyncSettingsViewModel viewModel = this.viewModel;
        LiveData<Boolean> viewModelBannerLive = null;
        Boolean viewModelStateZeroGetValue = null;
        boolean viewModelStateZeroGetValue_1 = false;
        LiveData<String> viewModelSubtitleLive = null;
        String viewModelStateOneGetValue = null;
        LiveData<Boolean> viewModelDetailsLive = null;
        Boolean viewModelStateTwoGetValue = null;
        boolean viewModelStateTwoGetValue_1 = false;
        LiveData<String> viewModelProgressLive = null;
        String viewModelStateThreeGetValue = null;
        LiveData<ToolbarViewModel> viewModelTitleLive = null;
        ToolbarViewModel viewModelStateFourGetValue = null;
        LiveData<AuthUiBridge> viewModelCancelLive = null;
        AuthUiBridge viewModelStateFiveGetValue = null;
        LiveData<Boolean> viewModelAlertLive = null;
        Boolean viewModelStateSixGetValue = null;
        boolean viewModelStateSixGetValue_1 = false;
        LiveData<String> viewModelStatusLive = null;
        String viewModelStateSevenGetValue = null;
        LiveData<String> viewModelStatusIconLive = null;
        String viewModelStateEightGetValue = null;
        LiveData<String> viewModelPrimaryTextLive = null;
        String viewModelPrimaryTextGetValue = null;
        boolean viewModelPrimaryTextNotEmpty = false;
        LiveData<Integer> viewModelActionLive = null;
        Integer viewModelActionLiveGetValue = null;
        int viewModelActionLiveInt_actionGetValue = 0;
        boolean viewModelActionLiveIndeterminate = false;

        // 0x3dff covers bits 0 to 8 and 10 to 13. When only the toolbar bit 0x200 is set, every
        // read below is skipped.
        if ((dirtyFlags & 0x3dffL) != 0) {


            // Each group tests its own bit plus 0x3000, so a full rebind re-reads every group. For
            // example, dirtyFlags 0x1 enters only this group.
            if ((dirtyFlags & 0x3001L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bannerLive
                        viewModelBannerLive = viewModel.getBannerLive();
                    }
                    // Registers the current LiveData in slot 0, replacing any earlier one, so its
                    // later changes reach onChangeStateZero. With no view model, null is
                    // registered, which drops the observation.
                    updateLiveDataRegistration(0, viewModelBannerLive);


                    // A missing LiveData or a null value leaves the Boolean null, and safeUnbox
                    // turns that into false; in that case setVisible for tertiaryButton receives
                    // false.
                    if (viewModelBannerLive != null) {
                        // read viewModel.bannerLive.getValue()
                        viewModelStateZeroGetValue = viewModelBannerLive.getValue();
                    }
                // read safeUnbox(viewModel.bannerLive.getValue())
                viewModelStateZeroGetValue_1 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelStateZeroGetValue);
            }
            if ((dirtyFlags & 0x3002L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.subtitleLive
                        viewModelSubtitleLive = viewModel.getSubtitleLive();
                    }
                    // Slot 1; its value later becomes footerText's text, not subtitleText's.
                    updateLiveDataRegistration(1, viewModelSubtitleLive);


                    if (viewModelSubtitleLive != null) {
                        // read viewModel.subtitleLive.getValue()
                        viewModelStateOneGetValue = viewModelSubtitleLive.getValue();
                    }
            }
            if ((dirtyFlags & 0x3004L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.detailsLive
                        viewModelDetailsLive = viewModel.getDetailsLive();
                    }
                    updateLiveDataRegistration(2, viewModelDetailsLive);


                    if (viewModelDetailsLive != null) {
                        // read viewModel.detailsLive.getValue()
                        viewModelStateTwoGetValue = viewModelDetailsLive.getValue();
                    }
                // read safeUnbox(viewModel.detailsLive.getValue())
                viewModelStateTwoGetValue_1 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelStateTwoGetValue);
            }
            // Slot 3; its string later becomes titleText's text.
            if ((dirtyFlags & 0x3008L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.progressLive
                        viewModelProgressLive = viewModel.getProgressLive();
                    }
                    updateLiveDataRegistration(3, viewModelProgressLive);


                    if (viewModelProgressLive != null) {
                        // read viewModel.progressLive.getValue()
                        viewModelStateThreeGetValue = viewModelProgressLive.getValue();
                    }
            }
            if ((dirtyFlags & 0x3010L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.titleLive
                        viewModelTitleLive = viewModel.getTitleLive();
                    }
                    updateLiveDataRegistration(4, viewModelTitleLive);


                    if (viewModelTitleLive != null) {
                        // read viewModel.titleLive.getValue()
                        viewModelStateFourGetValue = viewModelTitleLive.getValue();
                    }
            }
            if ((dirtyFlags & 0x3020L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.cancelLive
                        viewModelCancelLive = viewModel.getCancelLive();
                    }
                    updateLiveDataRegistration(5, viewModelCancelLive);


                    if (viewModelCancelLive != null) {
                        // read viewModel.cancelLive.getValue()
                        viewModelStateFiveGetValue = viewModelCancelLive.getValue();
                    }
            }
            if ((dirtyFlags & 0x3040L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.alertLive
                        viewModelAlertLive = viewModel.getAlertLive();
                    }
                    updateLiveDataRegistration(6, viewModelAlertLive);


                    if (viewModelAlertLive != null) {
                        // read viewModel.alertLive.getValue()
                        viewModelStateSixGetValue = viewModelAlertLive.getValue();
                    }
                // read safeUnbox(viewModel.alertLive.getValue())
                viewModelStateSixGetValue_1 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelStateSixGetValue);
            }
            if ((dirtyFlags & 0x3080L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.statusLive
                        viewModelStatusLive = viewModel.getStatusLive();
                    }
                    updateLiveDataRegistration(7, viewModelStatusLive);


                    if (viewModelStatusLive != null) {
                        // read viewModel.statusLive.getValue()
                        viewModelStateSevenGetValue = viewModelStatusLive.getValue();
                    }
            }
            // Slot 8; its string is shown as detailText's text.
            if ((dirtyFlags & 0x3100L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.statusIconLive
                        viewModelStatusIconLive = viewModel.getStatusIconLive();
                    }
                    updateLiveDataRegistration(8, viewModelStatusIconLive);


                    if (viewModelStatusIconLive != null) {
                        // read viewModel.statusIconLive.getValue()
                        viewModelStateEightGetValue = viewModelStatusIconLive.getValue();
                    }
            }
            // The flag passed to setVisible works out like this: a null value gives true, "" gives
            // false and "Sync" gives true. Slot 9 is skipped here because it belongs to the
            // toolbar.
            if ((dirtyFlags & 0x3400L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.primaryTextLive
                        viewModelPrimaryTextLive = viewModel.getPrimaryTextLive();
                    }
                    updateLiveDataRegistration(10, viewModelPrimaryTextLive);


                    if (viewModelPrimaryTextLive != null) {
                        // read viewModel.primaryTextLive.getValue()
                        viewModelPrimaryTextGetValue = viewModelPrimaryTextLive.getValue();
                    }


                    // read !viewModel.primaryTextLive.getValue().isEmpty(); a missing value counts as not empty
                    viewModelPrimaryTextNotEmpty = !(viewModelPrimaryTextGetValue != null ? viewModelPrimaryTextGetValue.isEmpty() : false);
            }
            // A value of -1 makes the bar indeterminate and still passes -1 to setProgress. A null
            // value unboxes to 0, giving a determinate bar at 0, and 40 gives a determinate bar at
            // 40.
            if ((dirtyFlags & 0x3800L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.actionLive
                        viewModelActionLive = viewModel.getActionLive();
                    }
                    updateLiveDataRegistration(11, viewModelActionLive);


                    if (viewModelActionLive != null) {
                        // read viewModel.actionLive.getValue()
                        viewModelActionLiveGetValue = viewModelActionLive.getValue();
                    }


                // read safeUnbox(viewModel.actionLive.getValue())
                viewModelActionLiveInt_actionGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelActionLiveGetValue);
                    // read safeUnbox(viewModel.actionLive.getValue()) == -1
                    viewModelActionLiveIndeterminate = viewModelActionLiveInt_actionGetValue == -1;
            }
        }
        // The apply steps test the same masks as the reads, so a view is touched only when the
        // value it shows was re-read in this pass.
        if ((dirtyFlags & 0x3010L) != 0) {

            // The toolbar's view model comes from titleLive's current value, which may be null.
            this.toolbarBinding.setViewModel(viewModelStateFourGetValue);
        }
        if ((dirtyFlags & 0x3020L) != 0) {

            // cancelLive's value, possibly null, is handed to AuthUiBridge.bindButton together
            // with primaryButton.
            AuthUiBridge.bindButton(this.primaryButton, viewModelStateFiveGetValue);
        }
        // Only the full-rebind bit installs the listeners, so they are set on the first pass and
        // after each invalidateAll, not on a plain value change.
        if ((dirtyFlags & 0x2000L) != 0) {

            this.secondaryButton.setOnClickListener(mCallback1);
            this.tertiaryButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x3040L) != 0) {

            // secondaryButton's visibility follows alertLive, and tertiaryButton's follows
            // bannerLive.
            ToolbarExtensionsKt.setVisible(this.secondaryButton, viewModelStateSixGetValue_1);
        }
        if ((dirtyFlags & 0x3001L) != 0) {

            ToolbarExtensionsKt.setVisible(this.tertiaryButton, viewModelStateZeroGetValue_1);
        }
        if ((dirtyFlags & 0x3008L) != 0) {

            // Text mapping: titleText shows progressLive, subtitleText primaryTextLive, statusText
            // statusLive, detailText statusIconLive and footerText subtitleLive.
            TextViewBindingAdapter.setText(this.titleText, viewModelStateThreeGetValue);
        }
        if ((dirtyFlags & 0x3400L) != 0) {

            TextViewBindingAdapter.setText(this.subtitleText, viewModelPrimaryTextGetValue);
            ToolbarExtensionsKt.setVisible(this.subtitleText, viewModelPrimaryTextNotEmpty);
        }
        if ((dirtyFlags & 0x3080L) != 0) {

            TextViewBindingAdapter.setText(this.statusText, viewModelStateSevenGetValue);
        }
        if ((dirtyFlags & 0x3800L) != 0) {

            // The indeterminate mode is set before the progress value, both taken from the same
            // actionLive reading.
            this.progressBar.setIndeterminate(viewModelActionLiveIndeterminate);
            this.progressBar.setProgress(viewModelActionLiveInt_actionGetValue);
        }
        if ((dirtyFlags & 0x3004L) != 0) {

            // progressBar's visibility comes from detailsLive, separately from its progress
            // values.
            ToolbarExtensionsKt.setVisible(this.progressBar, viewModelStateTwoGetValue_1);
        }
        if ((dirtyFlags & 0x3100L) != 0) {

            TextViewBindingAdapter.setText(this.detailText, viewModelStateEightGetValue);
        }
        if ((dirtyFlags & 0x3002L) != 0) {

            TextViewBindingAdapter.setText(this.footerText, viewModelStateOneGetValue);
        }
        // Runs the included toolbar's pending bindings after this binding's own updates, on every
        // pass.
        executeBindingsOn(toolbarBinding);
    }
    /**
     * Each case reads the view model once and does nothing while it is null, so a click before a
     * view model is set is ignored.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        switch(sourceId) {
            // Source id 2 comes from mCallback1 on secondaryButton.
            case 2: {
                boolean viewModelJavaLangObjectNull = false;
                SyncSettingsViewModel viewModel = this.viewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onRestartClick();
                }
                break;
            }
            // Source id 1 comes from mCallback2 on tertiaryButton.
            case 1: {
                boolean viewModelJavaLangObjectNull = false;
                SyncSettingsViewModel viewModel = this.viewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onLoginClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.bannerLive
        flag 1 (0x2L): viewModel.subtitleLive
        flag 2 (0x4L): viewModel.detailsLive
        flag 3 (0x8L): viewModel.progressLive
        flag 4 (0x10L): viewModel.titleLive
        flag 5 (0x20L): viewModel.cancelLive
        flag 6 (0x40L): viewModel.alertLive
        flag 7 (0x80L): viewModel.statusLive
        flag 8 (0x100L): viewModel.statusIconLive
        flag 9 (0x200L): toolbar
        flag 10 (0x400L): viewModel.primaryTextLive
        flag 11 (0x800L): viewModel.actionLive
        flag 13 (0x2000L): full rebind
    flag mapping end*/
}
