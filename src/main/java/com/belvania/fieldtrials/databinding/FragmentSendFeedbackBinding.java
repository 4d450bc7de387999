/*
 * Declares the data-binding contract for the fragment_send_feedback layout. The feedback EditText,
 * the send button and the nested toolbar binding are handed in once through the constructor and
 * exposed as final fields. Static inflate and bind overloads all end in inflateInternal or the
 * base bind for that layout. A subclass supplies setViewModel, and getViewModel returns whatever
 * mViewModel holds.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;

import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel;

public abstract class FragmentSendFeedbackBinding extends ViewDataBinding {
  public final EditText feedbackText;

  public final IncToolbarBinding incToolbar;

  public final AppCompatButton sendButton;

  /**
   * Stays null until a subclass's setViewModel assigns it, so getViewModel can return null.
   */
  protected SendFeedbackViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass tracks;
   * FragmentSendFeedbackBindingImpl passes 3.
   */
  protected FragmentSendFeedbackBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IncToolbarBinding incToolbar, EditText feedbackText, AppCompatButton sendButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.incToolbar = incToolbar;
    this.feedbackText = feedbackText;
    this.sendButton = sendButton;
  }

  public abstract void setViewModel(SendFeedbackViewModel viewModel);

  public SendFeedbackViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Overloads without a component pass the default binding component.
   */
  public static FragmentSendFeedbackBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentSendFeedbackBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // inflateInternal inflates fragment_send_feedback into root and builds the binding for it;
    // attachToRoot decides whether the inflated view is added to root.
    return ViewDataBinding.<FragmentSendFeedbackBinding>inflateInternal(inflater, R.layout.fragment_send_feedback, root, attachToRoot, component);
  }

  public static FragmentSendFeedbackBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentSendFeedbackBinding inflate(LayoutInflater inflater,
      Object component) {
    // A null parent and false mean the view comes back detached, and the caller must add it to a
    // hierarchy.
    return ViewDataBinding.<FragmentSendFeedbackBinding>inflateInternal(inflater, R.layout.fragment_send_feedback, null, false, component);
  }

  public static FragmentSendFeedbackBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentSendFeedbackBinding bind(View view, Object component) {
    // The base bind returns a general ViewDataBinding for the view and layout id, so the result is
    // cast to this type.
    return (FragmentSendFeedbackBinding)bind(component, view, R.layout.fragment_send_feedback);
  }
}
