/*
 * Handles the shortcut dialog's save button. It reads the label, type and target, and rejects bad
 * input with a toast while leaving the dialog open. Valid input either adds a new Shortcut to the
 * activity's shortcut store or replaces the one being edited. After saving it rebuilds the
 * shortcut and category lists and the category tabs, then dismisses the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public final class ShortcutSaveListener implements View.OnClickListener {

    public final EditText labelView;
    public final Spinner spinner;
    public final TextView hintView;
    public final CallbackPair holder;
    public final HashSet categories;
    public final CheckBox pinCheck;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final EditText targetInput;
    public final TextView errorView;

    public ShortcutSaveListener(CallbackPair holder, AlertDialog dialog, CheckBox pinCheck, EditText labelView, EditText targetInput,
            Spinner spinner, TextView hintView, TextView errorView, MainActivity activity, HashSet categories) {
        this.labelView   = labelView;
        this.spinner     = spinner;
        this.targetInput = targetInput;
        this.activity    = activity;
        this.hintView    = hintView;
        this.errorView   = errorView;
        this.holder      = holder;
        this.categories  = categories;
        this.pinCheck    = pinCheck;
        this.dialog      = dialog;
    }

    @Override
    public void onClick(View v) {
        String label = labelView.getText().toString().trim();
        // The spinner positions map to types: 1 is web_app, 2 is deep_link, and any other
        // position, including 0, is website; a disabled spinner keeps an app_settings shortcut.
        String type = switch (spinner.getSelectedItemPosition()) {
            case 1 -> "web_app";
            case 2 -> "deep_link";
            default -> spinner.isEnabled() ? "website" : "app_settings";
        };
        String target = targetInput.getText().toString().trim();
        // Web apps need a network connection; without one, the target views are refreshed for the
        // current type and the save is refused before validation runs.
        if ("web_app".equals(type) && !BackupHelper.isNetworkAvailable(activity)) {
            AppCatalog.updateTargetViews(activity, spinner.getSelectedItemPosition(), targetInput, hintView, errorView);
            Toast.makeText(activity, R.string.webapp_network_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Web targets need a host and an http(s) scheme (web apps https only); deep links just need a scheme.
        boolean valid = true;
        if (label.isEmpty() || target.isEmpty()) {
            valid = false;
        } else if (!"website".equals(type) && !"web_app".equals(type)) {
            // Deep links pass with any parsed scheme, so a target without a scheme fails; app
            // settings pass as soon as label and target are non-empty.
            valid = "app_settings".equals(type) || Uri.parse(target).getScheme() != null;
        } else {
            Uri uri = Uri.parse(target);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A bare host name with no scheme parses with a null scheme and host and is rejected.
            if (scheme == null || host == null || host.isEmpty()) {
                valid = false;
            } else {
                String lowerScheme = scheme.toLowerCase(Locale.ROOT);
                if ("web_app".equals(type)) {
                    // An http target is therefore valid for a website but rejected for a web app.
                    valid = "https".equals(lowerScheme);
                } else {
                    valid = "http".equals(lowerScheme) || "https".equals(lowerScheme);
                }
            }
        }
        if (!valid) {
            Toast.makeText(activity, R.string.shortcut_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog's category set is copied so edits after saving do not reach the stored
        // shortcut.
        HashSet cats = new HashSet(categories);
        boolean pinned = pinCheck.isChecked();
        // The CallbackPair carries the activity in view and the shortcut being edited in dialog;
        // dialog is null when a new shortcut is created.
        MainActivity catalog = (MainActivity) holder.view;
        Shortcut shortcut = (Shortcut) holder.dialog;
        if (shortcut != null) {
            for (int i = 0; i < catalog.shortcutStore.items.size(); i++) {
                // Replacing in place keeps the id and the list position; if no stored id matches,
                // nothing is added or saved, though the lists below are still refreshed.
                if (catalog.shortcutStore.items.get(i).shortcutId.equals(shortcut.shortcutId)) {
                    catalog.shortcutStore.items.set(i, new Shortcut(shortcut.shortcutId, label.trim(), type, target.trim(), cats, pinned));
                    catalog.shortcutStore.save();
                    break;
                }
            }
        } else {
            // A new shortcut gets a random UUID string as its id and goes to the end of the list.
            catalog.shortcutStore.items.add(new Shortcut(UUID.randomUUID().toString(), label.trim(), type, target.trim(), cats, pinned));
            catalog.shortcutStore.save();
        }
        catalog.refreshShortcuts();
        catalog.refreshCategories();
        catalog.categoryTabs.setCategories(catalog.categoryList);
        dialog.dismiss();
    }
}
