/*
 * Item decoration that gives every item the same margin on its left and right and the same margin
 * on its top and bottom. Adjacent items therefore sit twice the spacing apart.
 */
package app.valdalor;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int horizontalSpacing;
    private int verticalSpacing;

    public SpacingDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // With a horizontal spacing of 24 px, neighbouring items are 48 px apart and the outer
        // items are 24 px from the edges.
        outRect.right = horizontalSpacing;
        outRect.bottom = verticalSpacing;
        outRect.left = horizontalSpacing;
        outRect.top = verticalSpacing;
    }
}
