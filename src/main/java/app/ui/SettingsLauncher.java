/*
 * Dialog button listener that opens a system settings screen. Kind 0 opens wireless settings and
 * falls back to the main settings screen if that launch throws. Any other kind opens this app's
 * details page. Launch failures are swallowed, so the click never crashes the app.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class SettingsLauncher implements DialogInterface.OnClickListener {
        public final int kind;
        public final Activity activity;

        public SettingsLauncher(Activity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (this.kind) {
                case 0:
                    Intent settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    Activity context = activity;
                    // Some devices have no activity for ACTION_WIRELESS_SETTINGS; startActivity
                    // then throws ActivityNotFoundException, a RuntimeException, and the general
                    // settings screen is tried.
                    try {
                        context.startActivity(settings);
                    } catch (RuntimeException settingsError) {
                        Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                        try {
                            context.startActivity(fallback);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    break;
                default:
                    // The "package" scheme URI built from our own package name makes the details
                    // screen show this app.
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    try {
                        activity.startActivity(intent);
                    } catch (RuntimeException openError) {
                    }
                    break;
            }
        }
    }
