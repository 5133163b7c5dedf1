/*
 * Holds the views of one app row, looked up once from the inflated row view so binding code can
 * reach them directly. It also records whether the row was created as selectable.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

/**
 * View holder of an app row: icon, name, categories, favorite button and drag handle.
 */
public final class AppItemViewHolder extends RecyclerView.ViewHolder {

    public final boolean selectable;

    public final ImageButton favoriteButton;

    public final ImageView icon;

    public final ImageView dragHandle;

    public final TextView nameView;

    public final TextView categoriesView;

    /**
     * Each view field is null if the inflated layout lacks the matching id, since findViewById
     * returns null then.
     */
    public AppItemViewHolder(View view, boolean selectable) {
        super(view);
        this.selectable = selectable;
        this.icon = view.findViewById(R.id.appIcon);
        this.nameView = view.findViewById(R.id.appName);
        this.categoriesView = view.findViewById(R.id.appCategories);
        this.favoriteButton = view.findViewById(R.id.appFavorite);
        this.dragHandle = view.findViewById(R.id.overviewItemDragHandle);
    }

}
