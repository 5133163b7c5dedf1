/*
 * Dispatches a click to one of four actions chosen by an action code, with target and argument
 * cast per code: 0 opens the options for an app entry, 1 copies a search result's name into a text
 * view and dismisses its dialog, 2 opens the emoji picker for a text view, and any other code
 * opens a category.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object argument;

    public MenuClickListener(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                AppGridAdapter gridAdapter = (AppGridAdapter) this.target;
                ActivityHolder listener = gridAdapter.callbacks;
                ((MainActivity) listener.activity).showAppOptions(((AppEntry) this.argument).packageName, null);
                return;
            }
            case 1: {
                SearchAdapter searchAdapter = (SearchAdapter) this.target;
                String value = ((NameValuePair) this.argument).name;
                CallbackPair callbackPair = searchAdapter.callbacks;
                ((TextView) callbackPair.view).setText(value);
                ((AlertDialog) callbackPair.dialog).dismiss();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                TextView textView = (TextView) this.argument;
                activity.showEmojiPicker(textView, null);
                return;
            }
            default: {
                OverviewAdapter holder = (OverviewAdapter) this.target;
                ActivityHolder callbacks = holder.onSectionClick;
                CategoryItem category = (CategoryItem) this.argument;
                ((MainActivity) callbacks.activity).openCategory(category);
                return;
            }
        }
    }
}
