/*
 * Holds direct references to the children of the settings layout. Both inflate overloads load the
 * layout and pass its root to bind. bind looks up each required child by id in a fixed order and
 * either builds the holder or throws at the first missing one. All references are final and set
 * once, and the class keeps no other state.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.belvania.fieldtrials.R;

/**
 * Field names differ from the layout ids they come from; bind is the only place that pairs them.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Refers to the same object as rootView, because bind casts the root itself instead of looking
   * up a child.
   */
  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Filled from the ids btnForgotPassword, btnLogin, btnLogout and btnRegister, in that order.
   */
  @NonNull
  public final Button primaryButton, secondaryButton, tertiaryButton, quaternaryButton;

  /**
   * Filled from the id toggleButton.
   */
  @NonNull
  public final SwitchCompat toggleSwitch;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Filled from the ids editTextName and editTextEmail.
   */
  @NonNull
  public final TextInputEditText nameInput,  emailInput;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull Button primaryButton, @NonNull Button secondaryButton, @NonNull Button tertiaryButton,
      @NonNull Button quaternaryButton, @NonNull TextInputEditText nameInput,
      @NonNull LinearLayout contentLayout, @NonNull TextInputEditText emailInput,
      @NonNull SwitchCompat toggleSwitch, @NonNull TabLayout tabLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.quaternaryButton = quaternaryButton;
    this.nameInput = nameInput;
    this.contentLayout = contentLayout;
    this.emailInput = emailInput;
    this.toggleSwitch = toggleSwitch;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params until a caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: the parent only supplies layout params, and the
    // root is added by hand below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // With attachToParent true the parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a new holder, or throws NullPointerException naming the first id not found. Because
   * the root cast comes after the first six lookups, a missing appBar is reported even when the
   * root is not a LinearLayout.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      Button quaternaryButton = ViewBindings.findChildViewById(rootView, id);
      if (quaternaryButton == null) {
        break missingId;
      }

      id = R.id.editTextName;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      // Not a lookup, so it never breaks. It runs only once the name input has been found, and it
      // throws ClassCastException if the root is not a LinearLayout.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.editTextEmail;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.toggleButton;
      SwitchCompat toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, appBar, primaryButton,
          secondaryButton, tertiaryButton, quaternaryButton, nameInput, contentLayout, emailInput,
          toggleSwitch, tabLayout, toolbar);
    }
    // Turns the numeric id into its package-qualified resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
