/*
 * One row of an ordering list, showing a position number, a label, and move-up and move-down
 * buttons. update refreshes all of these from the row's index and the list size, and the two
 * buttons each report a fixed Direction to one consumer. Which entry moved is not known here: the
 * owner must bind the index into the consumer, for example by calling an OrderHeaderPresenter's
 * move with it.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.R;

public class OrderLineView extends LinearLayout {
    private final OrderPositionView position;
    private final OrderActionView moveUp;
    private final OrderActionView moveDown;
    private final OrderLabelView label;

    /**
     * Only one consumer is kept; the last setListener wins, and taps before any is set are
     * ignored.
     */
    private Consumer<OrderActionView.Direction> listener;

    public OrderLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        inflate(context, R.layout.view_order_line, this);

        position = findViewById(R.id.position);
        label = findViewById(R.id.label);
        moveDown = findViewById(R.id.move_down);
        moveUp = findViewById(R.id.move_up);

        moveUp.setDirection(OrderActionView.Direction.UP);
        moveDown.setDirection(OrderActionView.Direction.DOWN);
        moveUp.setListener(this::onMoveUp);
        moveDown.setListener(this::onMoveDown);
    }

    /**
     * idx is zero-based and size is the entry count. With size 3, row 0 hides "up" and row 2 hides
     * "down"; with size 1 both are hidden. INVISIBLE rather than GONE keeps the space, so labels
     * stay aligned across rows.
     */
    public void update(int idx, int size, String labelText) {
        position.setOrder(idx);
        label.setText(labelText);
        moveUp.setVisibility(idx == 0 ? View.INVISIBLE : View.VISIBLE);
        moveDown.setVisibility(idx == size - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setListener(Consumer<OrderActionView.Direction> listener) {
        this.listener = listener;
    }

    private void onMoveUp(View view) {
        if (listener != null) {
            listener.accept(OrderActionView.Direction.UP);
        }
    }

    private void onMoveDown(View view) {
        if (listener != null) {
            listener.accept(OrderActionView.Direction.DOWN);
        }
    }
}
