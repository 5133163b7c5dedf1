/*
 * Writes the favorite checkbox state into the dialog's extras bundle under the key
 * shortcut_favorite, then has AppCatalog store that bundle for the host so the setting is kept as
 * dialog state.
 */
package app.ui;

import android.os.Bundle;
import android.widget.CompoundButton;

public final class FavoriteToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Bundle extras;
    public final support.ShortcutHost host;

    public FavoriteToggleListener(support.ShortcutHost host, Bundle extras) {
        this.extras = extras;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        extras.putBoolean("shortcut_favorite", checked);
        AppCatalog.storeDialogState(this.host, extras);
    }
}
