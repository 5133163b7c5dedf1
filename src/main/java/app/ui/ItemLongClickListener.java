package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

/**
 * Long press on an overview row: kind 0 edits the shortcut, kind 1 opens the app options, kind 2
 * starts dragging a grid section.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final OverviewAdapter adapter;
    public final Object target;
    public final int kind;

    public ItemLongClickListener(OverviewAdapter adapter, Object target, int kind) {
        this.adapter = adapter;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = adapter.onLongClick.activity;
        switch (kind) {
            case 0:
                activity.showShortcutDialog((Shortcut) target, null);
                break;
            case 1:
                activity.showAppOptions(((AppEntry) target).packageName, null);
                break;
            // Any kind other than 0 or 1 lands here, so target must then be a ViewHolder.
            default:
                adapter.onDragStart.onPress((RecyclerView.ViewHolder) target);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
