/*
 * Holds view-binding references for the fragment_trial_detail layout, a NestedScrollView root with
 * thirty-three TextViews and one RecyclerView. inflate creates the view and passes it to bind.
 * bind resolves each child by resource ID in a fixed sequence, from detailText1 through
 * detailText33 and then recyclerView. Either all thirty-four are found and passed to the private
 * constructor in that same order, or the first missing one stops the scan and its resource name
 * goes into a NullPointerException, so every instance holds only non-null views.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class FragmentTrialDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as NestedScrollView.
   */
  private final NestedScrollView rootView;

  /**
   * The numbered fields follow the order in which bind looks them up and in which the constructor
   * receives them.
   */
  public final TextView detailText1;

  public final TextView detailText2;

  public final TextView detailText3;

  public final TextView detailText4;

  public final TextView detailText5;

  public final TextView detailText6;

  public final TextView detailText7;

  public final TextView detailText8;

  public final TextView detailText9;

  public final TextView detailText10;

  public final TextView detailText11;

  public final TextView detailText12;

  public final TextView detailText13;

  public final TextView detailText14;

  public final TextView detailText15;

  public final TextView detailText16;

  public final TextView detailText17;

  public final TextView detailText18;

  public final TextView detailText19;

  public final TextView detailText20;

  public final TextView detailText21;

  public final TextView detailText22;

  public final TextView detailText23;

  public final TextView detailText24;

  public final TextView detailText25;

  public final TextView detailText26;

  public final TextView detailText27;

  public final TextView detailText28;

  public final TextView detailText29;

  public final TextView detailText30;

  public final TextView detailText31;

  public final TextView detailText32;

  public final TextView detailText33;

  /**
   * Resolved last in bind, so if both this and a detail text are missing, the detail text's ID is
   * the one reported.
   */
  public final RecyclerView recyclerView;

  /**
   * Only bind calls this constructor; its parameter order must match the argument order at the end
   * of bind, because all the text views share one type and a swapped pair would still compile.
   */
  private FragmentTrialDetailBinding(NestedScrollView rootView,
      TextView detailText1, TextView detailText2, TextView detailText3,
      TextView detailText4, TextView detailText5, TextView detailText6,
      TextView detailText7, TextView detailText8, TextView detailText9,
      TextView detailText10, TextView detailText11,
      TextView detailText12, TextView detailText13,
      TextView detailText14, TextView detailText15,
      TextView detailText16, TextView detailText17,
      TextView detailText18, TextView detailText19,
      TextView detailText20, TextView detailText21,
      TextView detailText22, TextView detailText23,
      TextView detailText24, TextView detailText25,
      TextView detailText26, TextView detailText27,
      TextView detailText28, TextView detailText29,
      TextView detailText30, TextView detailText31,
      TextView detailText32, TextView detailText33,
      RecyclerView recyclerView) {
    this.rootView = rootView;
    this.detailText1 = detailText1;
    this.detailText2 = detailText2;
    this.detailText3 = detailText3;
    this.detailText4 = detailText4;
    this.detailText5 = detailText5;
    this.detailText6 = detailText6;
    this.detailText7 = detailText7;
    this.detailText8 = detailText8;
    this.detailText9 = detailText9;
    this.detailText10 = detailText10;
    this.detailText11 = detailText11;
    this.detailText12 = detailText12;
    this.detailText13 = detailText13;
    this.detailText14 = detailText14;
    this.detailText15 = detailText15;
    this.detailText16 = detailText16;
    this.detailText17 = detailText17;
    this.detailText18 = detailText18;
    this.detailText19 = detailText19;
    this.detailText20 = detailText20;
    this.detailText21 = detailText21;
    this.detailText22 = detailText22;
    this.detailText23 = detailText23;
    this.detailText24 = detailText24;
    this.detailText25 = detailText25;
    this.detailText26 = detailText26;
    this.detailText27 = detailText27;
    this.detailText28 = detailText28;
    this.detailText29 = detailText29;
    this.detailText30 = detailText30;
    this.detailText31 = detailText31;
    this.detailText32 = detailText32;
    this.detailText33 = detailText33;
    this.recyclerView = recyclerView;
  }

  @Override
  public NestedScrollView getRoot() {
    return rootView;
  }

  public static FragmentTrialDetailBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  public static FragmentTrialDetailBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters for the root without
    // adding it; the addView below then attaches it, which requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_trial_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // May throw here if the inflated layout lacks a required child.
    return bind(root);
  }

  public static FragmentTrialDetailBinding bind(View rootView) {
    // On a missing view, id holds the resource ID that was not found.
    int id;
    // Every failed check breaks out of this block to the throw below, skipping the constructor
    // call; id is assigned just before each lookup, so it always names the check that failed.
    missingId: {
      // findChildViewById searches the children of rootView; its generic result is cast to the
      // declared type on assignment, so a child of the wrong class throws ClassCastException
      // instead of yielding null.
      id = 2131296379;
      TextView detailText1 = ViewBindings.findChildViewById(rootView, id);
      if (detailText1 == null) {
        break missingId;
      }

      id = 2131296380;
      TextView detailText2 = ViewBindings.findChildViewById(rootView, id);
      if (detailText2 == null) {
        break missingId;
      }

      id = 2131296402;
      TextView detailText3 = ViewBindings.findChildViewById(rootView, id);
      if (detailText3 == null) {
        break missingId;
      }

      id = 2131296403;
      TextView detailText4 = ViewBindings.findChildViewById(rootView, id);
      if (detailText4 == null) {
        break missingId;
      }

      // Worked case: if detailText1 to detailText4 are found but this lookup returns null, id is
      // left at 2131296520, the block exits here and the message names that resource, and the
      // later views are never looked up.
      id = 2131296520;
      TextView detailText5 = ViewBindings.findChildViewById(rootView, id);
      if (detailText5 == null) {
        break missingId;
      }

      id = 2131296521;
      TextView detailText6 = ViewBindings.findChildViewById(rootView, id);
      if (detailText6 == null) {
        break missingId;
      }

      id = 2131296522;
      TextView detailText7 = ViewBindings.findChildViewById(rootView, id);
      if (detailText7 == null) {
        break missingId;
      }

      id = 2131296523;
      TextView detailText8 = ViewBindings.findChildViewById(rootView, id);
      if (detailText8 == null) {
        break missingId;
      }

      id = 2131296548;
      TextView detailText9 = ViewBindings.findChildViewById(rootView, id);
      if (detailText9 == null) {
        break missingId;
      }

      id = 2131296550;
      TextView detailText10 = ViewBindings.findChildViewById(rootView, id);
      if (detailText10 == null) {
        break missingId;
      }

      id = 2131296569;
      TextView detailText11 = ViewBindings.findChildViewById(rootView, id);
      if (detailText11 == null) {
        break missingId;
      }

      id = 2131296615;
      TextView detailText12 = ViewBindings.findChildViewById(rootView, id);
      if (detailText12 == null) {
        break missingId;
      }

      id = 2131296616;
      TextView detailText13 = ViewBindings.findChildViewById(rootView, id);
      if (detailText13 == null) {
        break missingId;
      }

      id = 2131296617;
      TextView detailText14 = ViewBindings.findChildViewById(rootView, id);
      if (detailText14 == null) {
        break missingId;
      }

      id = 2131296618;
      TextView detailText15 = ViewBindings.findChildViewById(rootView, id);
      if (detailText15 == null) {
        break missingId;
      }

      // Each lookup starts from rootView rather than from an earlier result, so the order matters
      // only for which missing ID gets reported.
      id = 2131296705;
      TextView detailText16 = ViewBindings.findChildViewById(rootView, id);
      if (detailText16 == null) {
        break missingId;
      }

      id = 2131296706;
      TextView detailText17 = ViewBindings.findChildViewById(rootView, id);
      if (detailText17 == null) {
        break missingId;
      }

      id = 2131296944;
      TextView detailText18 = ViewBindings.findChildViewById(rootView, id);
      if (detailText18 == null) {
        break missingId;
      }

      id = 2131296945;
      TextView detailText19 = ViewBindings.findChildViewById(rootView, id);
      if (detailText19 == null) {
        break missingId;
      }

      id = 2131296951;
      TextView detailText20 = ViewBindings.findChildViewById(rootView, id);
      if (detailText20 == null) {
        break missingId;
      }

      id = 2131296952;
      TextView detailText21 = ViewBindings.findChildViewById(rootView, id);
      if (detailText21 == null) {
        break missingId;
      }

      id = 2131296962;
      TextView detailText22 = ViewBindings.findChildViewById(rootView, id);
      if (detailText22 == null) {
        break missingId;
      }

      id = 2131296963;
      TextView detailText23 = ViewBindings.findChildViewById(rootView, id);
      if (detailText23 == null) {
        break missingId;
      }

      id = 2131297004;
      TextView detailText24 = ViewBindings.findChildViewById(rootView, id);
      if (detailText24 == null) {
        break missingId;
      }

      id = 2131297005;
      TextView detailText25 = ViewBindings.findChildViewById(rootView, id);
      if (detailText25 == null) {
        break missingId;
      }

      id = 2131297013;
      TextView detailText26 = ViewBindings.findChildViewById(rootView, id);
      if (detailText26 == null) {
        break missingId;
      }

      id = 2131297014;
      TextView detailText27 = ViewBindings.findChildViewById(rootView, id);
      if (detailText27 == null) {
        break missingId;
      }

      id = 2131297089;
      TextView detailText28 = ViewBindings.findChildViewById(rootView, id);
      if (detailText28 == null) {
        break missingId;
      }

      id = 2131297090;
      TextView detailText29 = ViewBindings.findChildViewById(rootView, id);
      if (detailText29 == null) {
        break missingId;
      }

      id = 2131297091;
      TextView detailText30 = ViewBindings.findChildViewById(rootView, id);
      if (detailText30 == null) {
        break missingId;
      }

      id = 2131297092;
      TextView detailText31 = ViewBindings.findChildViewById(rootView, id);
      if (detailText31 == null) {
        break missingId;
      }

      id = 2131297106;
      TextView detailText32 = ViewBindings.findChildViewById(rootView, id);
      if (detailText32 == null) {
        break missingId;
      }

      id = 2131297107;
      TextView detailText33 = ViewBindings.findChildViewById(rootView, id);
      if (detailText33 == null) {
        break missingId;
      }

      // This binding sets no adapter or layout manager on the RecyclerView; it only hands the view
      // over.
      id = 2131297202;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a
      // NestedScrollView, and the arguments must stay in the constructor's parameter order.
      return new FragmentTrialDetailBinding((NestedScrollView) rootView, detailText1, detailText2,
          detailText3, detailText4, detailText5, detailText6, detailText7, detailText8, detailText9,
          detailText10, detailText11, detailText12, detailText13, detailText14, detailText15,
          detailText16, detailText17, detailText18, detailText19, detailText20, detailText21,
          detailText22, detailText23, detailText24, detailText25, detailText26, detailText27,
          detailText28, detailText29, detailText30, detailText31, detailText32, detailText33,
          recyclerView);
    }
    // getResourceName converts the numeric ID into its package:type/name form; it throws
    // Resources.NotFoundException for an ID these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means callers never receive a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
