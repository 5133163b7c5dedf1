/*
 * Handles clicks on a category cell, label or action view, all routed to the MainActivity taken
 * from the adapter's callbacks.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

/**
 * Kind 0 (grid cell) and kind 1 (list label) open the category for editing; kind 2 (the action
 * view) shows the menu with edit and delete.
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final CategoryAdapter adapter;
    public final Category item;
    public final int kind;

    public CategoryClickListener(CategoryAdapter adapter, Category item, int kind) {
        this.adapter = adapter;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = adapter.callbacks.activity;
        // Every kind other than 2 opens the edit dialog directly.
        if (kind != 2) {
            activity.showCategoryDialog(item);
            return;
        }
        PopupMenu menu = new PopupMenu(activity, view);
        // Item ids 0 and 1 decide the action in the listener below.
        menu.getMenu().add(0, 0, 0, R.string.category_action_edit);
        menu.getMenu().add(0, 1, 1, R.string.category_action_delete);
        menu.setOnMenuItemClickListener(menuItem -> {
            // Any id other than 0 means delete, which first asks for confirmation;
            // DialogClickHandler with kind 1 handles the confirm button.
            if (menuItem.getItemId() == 0) {
                activity.showCategoryDialog(item);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.category_delete_title)
                        .setMessage(activity.getString(R.string.category_delete_message, item.name))
                        .setPositiveButton(R.string.category_delete_confirm, new DialogClickHandler(activity, item, 1))
                        .setNegativeButton(R.string.action_cancel, null)
                        .create();
                // The buttons exist only once the dialog is shown, so coloring waits for the show
                // listener.
                dialog.setOnShowListener(new DialogButtonColorizer(activity, dialog));
                dialog.show();
            }
            // Returning true marks the menu click as handled.
            return true;
        });
        menu.show();
    }
}
