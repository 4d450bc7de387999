/*
 * Wraps an already-inflated view and exposes 22 of its children as non-null typed fields: seven
 * ImageButtons, a Button, a MaterialEditText, five RelativeLayouts, two plain Views, four
 * TextViews, a RecyclerView and a ListView. There is no inflate method, so the caller inflates the
 * layout and hands its root to bind. bind checks the children in a fixed order and stops at the
 * first one that is absent. It throws a NullPointerException that names that id, so a single
 * missing view means no binding is returned at all.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

public final class ViewMeasurementCollectionBinding implements ViewBinding {
  /**
   * The root is typed as a plain View and bind stores it without a cast, so any view class is
   * accepted as the root. getRoot returns that same instance.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RelativeLayout buttonLayout;

  /**
   * This field and searchFieldLayoutSeparator are typed as View, so bind does no cast on them and
   * a view of any class with these ids is accepted.
   */
  @NonNull
  public final View buttonLayoutSeparator;

  @NonNull
  public final ImageButton centerButton;

  @NonNull
  public final ImageButton centerLeftButton;

  @NonNull
  public final ImageButton centerRightButton;

  @NonNull
  public final Button centerText;

  @NonNull
  public final ImageButton leftButton;

  @NonNull
  public final ImageButton leftLeftButton;

  @NonNull
  public final ImageButton rightButton;

  @NonNull
  public final ImageButton rightRightButton;

  @NonNull
  public final MaterialEditText searchField;

  @NonNull
  public final RelativeLayout searchFieldLayout;

  @NonNull
  public final View searchFieldLayoutSeparator;

  @NonNull
  public final RelativeLayout section1;

  @NonNull
  public final RelativeLayout section2;

  @NonNull
  public final RelativeLayout section3;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView sectionText;

  @NonNull
  public final ListView disconnectedGrid;

  @NonNull
  public final TextView sectionText1;

  @NonNull
  public final TextView sectionText2;

  @NonNull
  public final TextView sectionText3;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * every argument is non-null. Many parameters share a type: seven ImageButtons, five
   * RelativeLayouts, four TextViews and two Views. Swapping two arguments of the same type in the
   * call in bind would still compile and would silently store the wrong view, so the argument
   * order there must follow this parameter list.
   */
  private ViewMeasurementCollectionBinding(@NonNull View rootView,
      @NonNull RelativeLayout buttonLayout, @NonNull View buttonLayoutSeparator,
      @NonNull ImageButton centerButton, @NonNull ImageButton centerLeftButton,
      @NonNull ImageButton centerRightButton, @NonNull Button centerText,
      @NonNull ImageButton leftButton, @NonNull ImageButton leftLeftButton,
      @NonNull ImageButton rightButton, @NonNull ImageButton rightRightButton,
      @NonNull MaterialEditText searchField, @NonNull RelativeLayout searchFieldLayout,
      @NonNull View searchFieldLayoutSeparator, @NonNull RelativeLayout section1,
      @NonNull RelativeLayout section2, @NonNull RelativeLayout section3,
      @NonNull RecyclerView list, @NonNull TextView sectionText,
      @NonNull ListView disconnectedGrid, @NonNull TextView sectionText1,
      @NonNull TextView sectionText2, @NonNull TextView sectionText3) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.buttonLayoutSeparator = buttonLayoutSeparator;
    this.centerButton = centerButton;
    this.centerLeftButton = centerLeftButton;
    this.centerRightButton = centerRightButton;
    this.centerText = centerText;
    this.leftButton = leftButton;
    this.leftLeftButton = leftLeftButton;
    this.rightButton = rightButton;
    this.rightRightButton = rightRightButton;
    this.searchField = searchField;
    this.searchFieldLayout = searchFieldLayout;
    this.searchFieldLayoutSeparator = searchFieldLayoutSeparator;
    this.section1 = section1;
    this.section2 = section2;
    this.section3 = section3;
    this.list = list;
    this.sectionText = sectionText;
    this.disconnectedGrid = disconnectedGrid;
    this.sectionText1 = sectionText1;
    this.sectionText2 = sectionText2;
    this.sectionText3 = sectionText3;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMeasurementCollectionBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress. When a lookup returns null and breaks out,
    // id is left on that view, and the code after the block turns it into a readable name.
    int id;
    // The block ends in a return, so the code after it runs only through one of the breaks below,
    // that is, only when some view is missing.
    missingId: {
      id = R.id.buttonLayout;
      // Casting a null result succeeds and falls through to the null check. A found view of
      // another class throws ClassCastException here instead of the missing-view exception.
      RelativeLayout buttonLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.buttonLayoutSeparator;
      View buttonLayoutSeparator = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayoutSeparator == null) {
        break missingId;
      }

      id = R.id.centerButton;
      ImageButton centerButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (centerButton == null) {
        break missingId;
      }

      id = R.id.centerLeftButton;
      ImageButton centerLeftButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (centerLeftButton == null) {
        break missingId;
      }

      id = R.id.centerRightButton;
      ImageButton centerRightButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (centerRightButton == null) {
        break missingId;
      }

      id = R.id.centerText;
      Button centerText = (Button) ViewBindings.findChildViewById(rootView, id);
      if (centerText == null) {
        break missingId;
      }

      id = R.id.leftButton;
      ImageButton leftButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.leftLeftButton;
      ImageButton leftLeftButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (leftLeftButton == null) {
        break missingId;
      }

      id = R.id.rightButton;
      ImageButton rightButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.rightRightButton;
      ImageButton rightRightButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (rightRightButton == null) {
        break missingId;
      }

      id = R.id.searchField;
      // The view with this id must be a MaterialEditText or a subclass, or the cast fails.
      MaterialEditText searchField = (MaterialEditText) ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.searchFieldLayout;
      RelativeLayout searchFieldLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchFieldLayout == null) {
        break missingId;
      }

      id = R.id.searchFieldLayoutSeparator;
      View searchFieldLayoutSeparator = ViewBindings.findChildViewById(rootView, id);
      if (searchFieldLayoutSeparator == null) {
        break missingId;
      }

      id = R.id.section1;
      RelativeLayout section1 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (section1 == null) {
        break missingId;
      }

      id = R.id.section2;
      RelativeLayout section2 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (section2 == null) {
        break missingId;
      }

      id = R.id.section3;
      RelativeLayout section3 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (section3 == null) {
        break missingId;
      }

      id = R.id.list;
      // Only the reference is stored. No adapter or layout manager is set here, so the caller must
      // configure the list.
      RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.sectionText;
      TextView sectionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.disconnectedGrid;
      ListView disconnectedGrid = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (disconnectedGrid == null) {
        break missingId;
      }

      id = R.id.sectionText1;
      TextView sectionText1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionText1 == null) {
        break missingId;
      }

      id = R.id.sectionText2;
      TextView sectionText2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionText2 == null) {
        break missingId;
      }

      id = R.id.sectionText3;
      TextView sectionText3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionText3 == null) {
        break missingId;
      }

      // This line is reached only after all 22 lookups have returned non-null views.
      return new ViewMeasurementCollectionBinding(rootView, buttonLayout, buttonLayoutSeparator,
          centerButton, centerLeftButton, centerRightButton, centerText, leftButton, leftLeftButton,
          rightButton, rightRightButton, searchField, searchFieldLayout, searchFieldLayoutSeparator,
          section1, section2, section3, list, sectionText, disconnectedGrid, sectionText1,
          sectionText2, sectionText3);
    }
    // getResourceName returns the full name in package:id/entry form. For example, a missing
    // sectionText2 yields a name ending in id/sectionText2. An id with no resource name makes this
    // call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
