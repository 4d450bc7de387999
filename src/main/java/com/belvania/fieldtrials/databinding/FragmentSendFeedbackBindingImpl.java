package com.belvania.fieldtrials.databinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;

import com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData;

import com.belvania.fieldtrials.generated.callback.OnTextChanged;

import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel;

import toolbar.ToolbarViewModel;

/**
 * Binds the feedback text field, send button and included toolbar to SendFeedbackViewModel. As the
 * OnTextChanged listener, it also receives edits from the text field.
 */
public class FragmentSendFeedbackBindingImpl extends FragmentSendFeedbackBinding implements OnTextChanged.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout mboundView0;
    private final TextViewBindingAdapter.OnTextChanged mboundView1androidTextAttrChanged;
    /**
     * Starts with every bit set. The invalidateAll call in the constructor then narrows it to the
     * initial-bind flag 0x10; see the flag mapping at the end of the file.
     */
    private long mDirtyFlags = -1L;
    static {
        // Four bound views sit in slots 0 to 3. Slot 3 is the inc_toolbar include inside the root
        // view at slot 0.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[] {"inc_toolbar"}, new int[] {3}, new int[] {com.belvania.fieldtrials.R.layout.inc_toolbar});
        sViewsWithIds = null;
    }

    public FragmentSendFeedbackBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentSendFeedbackBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count of 3 local fields matches ids 0 to 2 in onFieldChange. Each bindings index
        // must match its layout slot.
        super(bindingComponent, root, 3
            , (com.belvania.fieldtrials.databinding.IncToolbarBinding) bindings[3]
            , (android.widget.EditText) bindings[1]
            , (androidx.appcompat.widget.AppCompatButton) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.feedbackText.setTag(null);
        this.sendButton.setTag(null);
        setContainedBinding(this.incToolbar);
        setRootTag(root);
        // The 1 comes back as callbackArg_0. onTextChanged ignores it because only this one
        // callback exists.
        this.mboundView1androidTextAttrChanged = new OnTextChanged(this, 1);
        // Schedules the first full bind, which also installs the text watcher.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Toolbar work runs through executeBindingsOn in this binding, so its pending state counts
        // here too.
        if (incToolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x10 is part of every mask in executeBindings, so the next pass re-reads everything
            // and reinstalls the text watcher.
            mDirtyFlags = 16L;
        }
        incToolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included toolbar observes with the same owner as this binding.
        incToolbar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true marks the field dirty and leads to a rebind. Unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeIncToolbar((com.belvania.fieldtrials.databinding.IncToolbarBinding) object, fieldId);
            case 1 :
                return onChangeToolbarLiveData((LiveData) object, fieldId);
            case 2 :
                return onChangeStateLiveData((LiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeIncToolbar(com.belvania.fieldtrials.databinding.IncToolbarBinding IncToolbar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeToolbarLiveData(LiveData ToolbarLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateLiveData(LiveData StateLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 2 is the viewModel variable, the id setViewModel notifies.
        if (2 == variableId) {
            setViewModel((SendFeedbackViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(SendFeedbackViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x8 is in both 0x1a and 0x1c, so a new view model makes the next pass re-read both
            // the toolbar and the state sources.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

        @Override
        public final void _internalCallbackOnTextChanged(int callbackArg_0, CharSequence s, int p1, int p2, int p3) {
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            SendFeedbackViewModel viewModel = mViewModel;
    
            // With no view model, typed text is dropped, not buffered.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.onMessageChanged(((CharSequence)(s)));
            }
        }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are snapshotted and cleared under the lock. Changes arriving during this pass set
        // fresh flags and cause another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewModel
        SendFeedbackViewModel viewModel = mViewModel;
        // viewModel.getToolbarLiveData().getValue()
        ToolbarViewModel viewModelGetToolbarLiveDataGetValue = null;
        // viewModel.getStateLiveData().getValue()
        AppCompatButtonData viewModelGetStateLiveDataGetValue = null;

        // 0x1e = 0x10|0x8|0x4|0x2, so this runs on the initial bind, a new view model, or a change
        // in either source.
        if ((dirtyFlags & 0x1eL) != 0) {

            if ((dirtyFlags & 0x1aL) != 0) {
                // viewModel.getToolbarLiveData()
                LiveData viewModelGetToolbarLiveData = null;

                if (viewModel != null) {
                    // read viewModel.getToolbarLiveData()
                    viewModelGetToolbarLiveData = viewModel.getToolbarData();
                }
                // Re-registered on every qualifying pass, so local field 1 follows whatever the
                // current view model returns. It receives null when there is no view model.
                updateLiveDataRegistration(1, viewModelGetToolbarLiveData);

                if (viewModelGetToolbarLiveData != null) {
                    // read viewModel.getToolbarLiveData().getValue()
                    viewModelGetToolbarLiveDataGetValue = (ToolbarViewModel) viewModelGetToolbarLiveData.getValue();
                }
            }
            if ((dirtyFlags & 0x1cL) != 0) {
                // viewModel.getStateLiveData()
                LiveData viewModelGetStateLiveData = null;

                if (viewModel != null) {
                    // read viewModel.getStateLiveData()
                    viewModelGetStateLiveData = viewModel.getSaveButtonData();
                }
                updateLiveDataRegistration(2, viewModelGetStateLiveData);

                if (viewModelGetStateLiveData != null) {
                    // read viewModel.getStateLiveData().getValue()
                    viewModelGetStateLiveDataGetValue = (AppCompatButtonData) viewModelGetStateLiveData.getValue();
                }
            }
        }
        // The toolbar gets null when the view model or its value is absent.
        if ((dirtyFlags & 0x1aL) != 0) {
            this.incToolbar.setViewModel(viewModelGetToolbarLiveDataGetValue);
        }
        // Runs only on the initial bind. The watcher reads mViewModel at call time, so swapping
        // view models needs no new watcher.
        if ((dirtyFlags & 0x10L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.feedbackText, null, mboundView1androidTextAttrChanged, null, null);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            // The button gets null state when the view model or its value is absent.
            AppCompatButtonData.bindData(this.sendButton, viewModelGetStateLiveDataGetValue);
        }
        // Flag 0x1 is in no mask above, so a toolbar change alone leads only to this call.
        executeBindingsOn(incToolbar);
    }

    /* flag mapping
        flag 0 (0x1L): incToolbar
        flag 1 (0x2L): viewModel.toolbarLiveData
        flag 2 (0x4L): viewModel.stateLiveData
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): initial bind
    flag mapping end*/
}
