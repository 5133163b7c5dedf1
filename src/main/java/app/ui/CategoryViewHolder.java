package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

/**
 * A category row or grid cell; the symbol view exists only in the grid cell.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final boolean grid;
    public final TextView labelView;
    public final TextView symbolView;
    public final View actionView;

    public CategoryViewHolder(View view, boolean grid) {
        super(view);
        this.grid = grid;
        labelView = view.findViewById(R.id.categoryLabel);
        // findViewById gives null when the row layout lacks the id, so symbolView is null unless
        // grid.
        symbolView = view.findViewById(R.id.categorySymbol);
        actionView = view.findViewById(R.id.categoryActions);
    }
}
