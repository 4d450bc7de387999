/*
 * Holds typed references to the login screen's views plus a LoginViewModel slot, and builds
 * instances either by binding an existing view tree or by inflating a new one. The two-argument
 * factories do the work through ViewDataBinding, and the one-argument overloads pass them the
 * default binding component. A concrete subclass supplies setViewModel.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import login.LoginViewModel;

public abstract class ActivityLoginBinding extends ViewDataBinding {
  /**
   * This class's constructor never assigns it, so it stays null until a subclass sets it.
   */
  protected LoginViewModel viewModel;

  public final ScrollView scrollView;

  public final TextView titleText;

  public final View divider;

  public final EditText emailInput;

  public final TextView errorText;

  public final FrameLayout container;

  public final Button loginButton;

  public final ImageView logoImage;

  public final TextView statusText;

  public final Button forgotButton;

  public final Button helpButton;

  public final Button signUpButton;

  public final TextView footerText;

  /**
   * Each view reference is assigned once here and is final, so a different view tree needs a new
   * binding instance.
   */
  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount, ScrollView scrollView2, TextView titleText2, View divider2, EditText emailInput2, TextView errorText2, FrameLayout container2, Button loginButton2, ImageView logoImage2, TextView statusText2, Button forgotButton2, Button helpButton2, Button signUpButton2, TextView footerText2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollView = scrollView2;
    this.titleText = titleText2;
    this.divider = divider2;
    this.emailInput = emailInput2;
    this.errorText = errorText2;
    this.container = container2;
    this.loginButton = loginButton2;
    this.logoImage = logoImage2;
    this.statusText = statusText2;
    this.forgotButton = forgotButton2;
    this.helpButton = helpButton2;
    this.signUpButton = signUpButton2;
    this.footerText = footerText2;
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View view, @Nullable Object component) {
    // This id must match the one in inflate; the cast holds only when ViewDataBinding resolves
    // that id to this binding type.
    return (ActivityLoginBinding) ViewDataBinding.bind(component, view, 2131492897);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent with attach set to false returns a detached root, which the caller must add to
    // the screen itself.
    return (ActivityLoginBinding) ViewDataBinding.inflateInternal(inflater, 2131492897, null, false, component);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View view) {
    // Passes the global default component, which may be null when none was ever set.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public abstract void setViewModel(@Nullable LoginViewModel viewModel);
}
