/*
 * Turns a material auto-complete text field into a tap-to-open spinner: typing is disabled, focus
 * hides the keyboard, and touches toggle a drop-down that lists every adapter item. A private
 * relay is installed once as the real item-click listener, so each pick first records its position
 * and then reaches whatever listener callers set through the overridden setter. The selected
 * position is kept in this class rather than derived from the text, and getSelectedItem reads it
 * back against the current adapter.
 */
package com.belvania.fieldtrials.views.widgets;

import com.belvania.fieldtrials.R;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

public class MaterialBestSpinner<AdapterItemType> extends com.rengwuxian.materialedittext.MaterialAutoCompleteTextView {
  /**
   * Holds the caller's click listener so it can be swapped without replacing the listener
   * registered with the superclass.
   */
  private static abstract class ItemClickRelay implements AdapterView.OnItemClickListener {
    private AdapterView.OnItemClickListener listener;

    ItemClickRelay() {
      this(null);
    }

    ItemClickRelay(AdapterView.OnItemClickListener listener) {
      this.listener = listener;
    }

    AdapterView.OnItemClickListener getListener() {
      return listener;
    }

    void setListener(AdapterView.OnItemClickListener listener) {
      this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
      if (listener != null) listener.onItemClick(adapter, view, position, id);
    }
  }

  private ItemClickRelay itemClickRelay;

  /**
   * -1 means nothing is selected; changed by item clicks and setPosition.
   */
  private int position = -1;

  /**
   * Tracks whether the drop-down is open so the next touch-up knows whether to close it or open
   * it.
   */
  private boolean dropDownVisible;

  public MaterialBestSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.setupItemClickListener();
  }

  private void setupItemClickListener() {
    super.setOnItemClickListener(
        this.itemClickRelay = new ItemClickRelay() {
          @Override
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            MaterialBestSpinner.selectFromClick(MaterialBestSpinner.this, position);

            super.onItemClick(adapter, view, position, id);
          }
        }
    );
  }

  public <T extends ArrayAdapter<AdapterItemType>> void setAdapter(T adapter) {
    super.setAdapter(adapter);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ArrayAdapter<AdapterItemType> getAdapter() {
    return (ArrayAdapter<AdapterItemType>)super.getAdapter();
  }

  /**
   * @return The position of the currently selected item or -1 if nothing is selected
   */
  public int getPosition() {
    return this.position;
  }

  public AdapterItemType getSelectedItem() {
    ArrayAdapter<AdapterItemType> adapter = getAdapter();
    // The bounds check returns null when the stored position no longer fits the adapter, for
    // example position 3 after the list shrinks to three items.
    return adapter != null && this.position >= 0 && this.position < adapter.getCount() ? adapter.getItem(this.position) : null;
  }

  private void recordPosition(final int position) {
    this.position = position;
    this.dropDownVisible = false;
  }

  public void setPosition(final int position) {
    ArrayAdapter<AdapterItemType> adapter = this.getAdapter();
    // A negative position or a missing adapter clears the text and the selection; a non-negative
    // position past the end leaves everything unchanged.
    if (adapter != null && position >= 0) {
      if (position >= 0 && position < adapter.getCount()) {
        AdapterItemType item = adapter.getItem(position);
        this.setText(item == null ? "" : item.toString(), false);
        this.clearFocus();
        this.position = position;
      }
    } else {
      this.setText(null, false);
      this.clearFocus();
      this.position = -1;
    }
  }

  @Override
  protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

    if ( hasFocus ) {
      // Filtering on an empty string, with enoughToFilter always true, makes the list hold every
      // item instead of matches for the current text.
      if (getAdapter() != null) this.performFiltering("", 0);

      InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

      // Removing the key listener stops text entry, so the field changes only through a pick or
      // setPosition.
      this.setKeyListener( (KeyListener)null);
      this.dismissDropDown();
    } else {
      this.dropDownVisible = false;
    }
  }

  @Override
  public void showDropDown() {
    super.showDropDown();

    this.dropDownVisible = true;
  }

  @Override
  public void dismissDropDown() {
    super.dismissDropDown();

    this.dropDownVisible = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!this.isEnabled()) return false;

    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (this.dropDownVisible) {
        this.dismissDropDown();
      } else {
        // Focus is requested before showing because gaining focus dismisses the drop-down; the
        // reverse order would close the list that was just opened.
        this.requestFocus();
        this.showDropDown();
      }
    }

    return super.onTouchEvent(event);
  }

  @Override
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    this.itemClickRelay.setListener(listener);
  }

  @Override
  public AdapterView.OnItemClickListener getOnItemClickListener() {
    return this.itemClickRelay.getListener();
  }

  @Override
  public void setCompoundDrawablesWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
    Drawable drop = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_spinner_drop_down);
    if (drop != null) {
      // mutate keeps the alpha of 66 out of 255 from changing other users of the same drawable;
      // any end drawable passed in is replaced by the arrow.
      drop.mutate().setAlpha(66);
      end = drop;
    }

    super.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
  }

  @Override
  public boolean enoughToFilter() {
    return true;
  }

  private static void selectFromClick(MaterialBestSpinner<?> spinner, int position) {
    spinner.recordPosition(position);
  }
}
