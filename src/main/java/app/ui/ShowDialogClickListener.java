/*
 * Opens the selection dialog when its view is clicked, handing AppCatalog the state captured at
 * construction; the final argument is always null from this listener.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

import java.util.HashSet;

public final class ShowDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final UiSettings labelProvider;
    public final HashSet selection;
    public final TextView targetView;
    public final Bundle extras;
    public final support.ShortcutHost host;

    public ShowDialogClickListener(MainActivity activity, UiSettings labelProvider, HashSet selection, TextView targetView, Bundle extras, support.ShortcutHost host) {
        this.activity = activity;
        this.labelProvider = labelProvider;
        this.selection = selection;
        this.targetView = targetView;
        this.extras = extras;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        HashSet selection = this.selection;
        TextView targetView = this.targetView;
        Bundle extras = this.extras;
        support.ShortcutHost host = this.host;
        UiSettings labelProvider = this.labelProvider;
        // All state comes from the constructor, so the same listener reopens the dialog with the
        // same selection set and bundle on every click.
        AppCatalog.showSelectionDialog(activity, labelProvider, selection, targetView, extras, host, null);
    }
}
