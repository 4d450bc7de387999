/*
 * Binds the activity_change_server layout to typed fields. inflate builds the view tree and
 * delegates to bind, which resolves the children by id one at a time, each lookup nested under the
 * success of the one before. The root RelativeLayout doubles as containerLayout. The included
 * toolbar is wrapped in its own IncToolbarBinding before the remaining lookups run, and any absent
 * child ends the chain with a NullPointerException naming its resource.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.belvania.fieldtrials.R;

public final class ActivityChangeServerBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * This is the same object as rootView, not a separate child; bind assigns the cast root to both.
   */
  public final RelativeLayout containerLayout;

  public final EditText urlInput;

  public final RadioButton radioOne;

  public final RadioButton radioTwo;

  public final RadioButton radioThree;

  public final RadioButton radioFour;

  public final RadioButton radioFive;

  public final RadioGroup radioGroup;

  public final Button saveButton;

  public final IncToolbarBinding toolbar;

  private ActivityChangeServerBinding(RelativeLayout rootView, RelativeLayout containerLayout,
      EditText urlInput, RadioButton radioOne, RadioButton radioTwo, RadioButton radioThree,
      RadioButton radioFour, RadioButton radioFive, RadioGroup radioGroup, Button saveButton,
      IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.urlInput = urlInput;
    this.radioOne = radioOne;
    this.radioTwo = radioTwo;
    this.radioThree = radioThree;
    this.radioFour = radioFour;
    this.radioFive = radioFive;
    this.radioGroup = radioGroup;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityChangeServerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityChangeServerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // With attach set to false the inflater only borrows parent's layout params. Adding the view
    // explicitly means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_change_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityChangeServerBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    // id is advanced before every lookup, so it always holds the id being searched. For example,
    // if the toolbar and URL field are found but radioTwo is not, id is left at radioTwo's value
    // and the fall-through names that resource.
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar view is bound before later children are checked, so any exception from
      // IncToolbarBinding.bind surfaces ahead of a later missing view.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296465;
      EditText urlInput = (EditText) ViewBindings.findChildViewById(rootView, 2131296465);
      if (urlInput != null) {
        id = 2131296466;
        RadioButton radioOne = (RadioButton) ViewBindings.findChildViewById(rootView, 2131296466);
        if (radioOne != null) {
          id = 2131296467;
          RadioButton radioTwo = (RadioButton) ViewBindings.findChildViewById(rootView, 2131296467);
          if (radioTwo != null) {
            id = 2131296468;
            RadioButton radioThree = (RadioButton) ViewBindings.findChildViewById(rootView, 2131296468);
            if (radioThree != null) {
              id = 2131296469;
              RadioButton radioFour = (RadioButton) ViewBindings.findChildViewById(rootView, 2131296469);
              if (radioFour != null) {
                id = 2131296470;
                RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, 2131296470);
                if (radioGroup != null) {
                  id = 2131296471;
                  Button saveButton = (Button) ViewBindings.findChildViewById(rootView, 2131296471);
                  if (saveButton != null) {
                    // radioFive is looked up last, after the group and the save button. Its lookup
                    // order therefore differs from both its field order and its constructor
                    // position.
                    id = 2131296472;
                    RadioButton radioFive = (RadioButton) ViewBindings.findChildViewById(rootView, 2131296472);
                    if (radioFive != null) {
                      // The root itself serves as containerLayout. The cast throws
                      // ClassCastException if the layout's top element is not a RelativeLayout.
                      RelativeLayout containerLayout = (RelativeLayout) rootView;
                      return new ActivityChangeServerBinding((RelativeLayout) rootView,
                          containerLayout, urlInput, radioOne, radioTwo, radioThree, radioFour,
                          radioFive, radioGroup, saveButton, binding_toolbar);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // This is reached only when some lookup returned null. getResourceName turns the remembered id
    // into its package:type/name form for the message.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
