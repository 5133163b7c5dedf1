/*
 * Holds the views of one app row, looked up once by id when the holder is created so every later
 * bind reuses them instead of searching the layout again. The flag fixed at construction tells the
 * binding code whether this list shows the favorite button for the row.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView name;
    public final TextView categories;
    public final ImageButton favorite;
    public final boolean showFavorites;

    public AppViewHolder(View view, boolean showFavorites) {
        super(view);
        this.showFavorites = showFavorites;
        this.icon = (ImageView) view.findViewById(R.id.appIcon);
        this.name = (TextView) view.findViewById(R.id.appName);
        this.categories = (TextView) view.findViewById(R.id.appCategories);
        this.favorite = (ImageButton) view.findViewById(R.id.appFavorite);
    }
}
