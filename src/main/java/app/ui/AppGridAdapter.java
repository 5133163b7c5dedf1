/*
 * Binds AppEntry items from the ListAdapter's current list into either a list row or a grid cell,
 * chosen through the view type by compactLayout. Each bind loads the icon through IconLoader,
 * shows the category names assigned in UiSettings, draws the favorite star from FavoriteStore, and
 * attaches fresh click listeners that carry the bound item. List diffing uses the shared static
 * DIFF_CALLBACK.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.UiUtils;
import de.dradatec.appstow.R;

public final class AppGridAdapter extends ListAdapter<AppEntry, RecyclerView.ViewHolder> {

    public static final AppDiffCallback DIFF_CALLBACK = new AppDiffCallback(0);

    public final FavoriteStore   favorites;
    public final UiSettings settings;
    public final IconLoader iconLoader;
    public final ActivityHolder        callbacks;

    /** True when items use the grid layout. */
    public boolean compactLayout;

    /** Whether to show the per-item favorite button. */
    public boolean showFavoriteButton = true;

    public AppGridAdapter(
            FavoriteStore favorites,
            UiSettings settings,
            IconLoader iconLoader,
            ActivityHolder callbacks
            ) {
        super(DIFF_CALLBACK);
        this.favorites   = favorites;
        this.settings = settings;
        this.iconLoader   = iconLoader;
        this.callbacks        = callbacks;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so flipping compactLayout only takes effect for views
        // the RecyclerView binds afterwards.
        return compactLayout ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        AppViewHolder h = (AppViewHolder) holder;
        AppEntry item = getItem(pos);
        iconLoader.bindIcon(h.icon, item);
        h.name.setText(item.label);
        String pkg = item.packageName;
        String cat = settings.getAssignedNames(pkg);
        h.categories.setText(cat);
        // With no categories the label is hidden; it is removed from layout when the holder's
        // showFavorites flag is set, and otherwise it keeps its space as INVISIBLE.
        h.categories.setVisibility(
                cat.isEmpty() ? (h.showFavorites ? View.GONE : View.INVISIBLE) : View.VISIBLE);
        updateFavoriteButton(h, item);

        h.favorite.setVisibility(showFavoriteButton ? View.VISIBLE : View.GONE);
        // Listeners are reassigned on every bind because holders are recycled, and a stale
        // listener would act on the entry previously bound to this view.
        if (showFavoriteButton) {
            h.favorite.setOnClickListener(new RowClickListener(this, item, h, 0));
        } else {
            h.favorite.setOnClickListener(null);
        }

        h.itemView.setClickable(true);
        h.itemView.setFocusable(true);
        h.itemView.setOnClickListener(new MenuClickListener(this, item, 0));
        // Long clicks are cleared explicitly so a recycled view never keeps long-click handling.
        h.itemView.setOnLongClickListener(null);
        h.itemView.setLongClickable(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the grid cell; the grid follows the app's layout direction, while the
        // list row is forced left-to-right.
        int layout = (viewType == 1) ? R.layout.item_app_grid : R.layout.item_app;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (viewType == 1) {
            UiUtils.applyLayoutDirection(parent.getContext(), v);
        } else if (v != null) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        return new AppViewHolder(v, viewType == 1);
    }

    /**
     * Only reads the favorite set and flips the star icon and its accessibility description
     * together, so it must be called again after the set changes to refresh a visible row.
     */
    public void updateFavoriteButton(AppViewHolder h, AppEntry item) {
        String pkg  = item.packageName;
        boolean fav = favorites.favorites.contains(pkg);
        h.favorite.setImageResource(fav ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        h.favorite.setContentDescription(h.itemView.getContext()
                .getString(fav ? R.string.action_remove_favorite : R.string.action_add_favorite));
    }

}
