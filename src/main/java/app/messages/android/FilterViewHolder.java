package app.messages.android;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one row view of the filter lists; the adapters bind the row view itself.
 */
public class FilterViewHolder extends RecyclerView.ViewHolder {
    public FilterViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
