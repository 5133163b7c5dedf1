/*
 * Runnable whose mode picks one step. Modes 1 to 3 take a restore through reading the backup off
 * the UI thread, then back on the UI thread either report the read error or ask for confirmation.
 * Mode 0 applies the confirmed backup, stores the outcome in shared preferences and then
 * broadcasts. Mode 4 toggles a favorite, and mode 5 and the default toggle a shortcut pin and
 * refresh. primary and secondary are untyped and cast per mode, so whoever constructs the task
 * must pass the types that mode expects.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import org.json.JSONObject;

/**
 * Background and UI-thread steps of reading and restoring a backup, plus the
 * follow-up actions after removing favorites and shortcuts.
 */
public final class BackupRestoreTask implements Runnable {

	/**
	 * 0 restores, 1 reads, 2 reports a read error, 3 confirms, 4 toggles a favorite, 5 and any
	 * other value toggle a shortcut pin.
	 */
	public final int mode;

	public final Object primary;

	public final Object secondary;

	public BackupRestoreTask(Object primary, Object secondary, int mode) {
		this.mode = mode;
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	public void run() {

		switch (mode) {
			case 0: {
				// primary is a Context here, the application context when started from the restore
				// confirmation, and secondary is the parsed backup JSON.
				Context context = ((Context) primary);
				boolean success = false;
				String message = null;
				try {
					BackupHelper.restoreBackup(context, (JSONObject) secondary);
					success = true;
				} catch (Exception error) {
					// Any exception, not only I/O, counts as failure. A blank message falls back
					// to the exception's simple class name, so the stored result always has some
					// text.
					message = error.getMessage();
					if (message == null || message.trim().isEmpty()) {
						message = error.getClass().getSimpleName();
					}
				}
				// The broadcast below carries no extras, so these preferences are the only way the
				// outcome reaches the receiver.
				SharedPreferences.Editor editor = context.getSharedPreferences("backup_runtime", Context.MODE_PRIVATE)
						.edit()
						.putBoolean("restore_result_pending", true)
						.putBoolean("restore_result_success", success);
				if (message != null && !message.trim().isEmpty()) {
					editor.putString("restore_result_message", message);
				} else {
					// Removing the key keeps a message left from an earlier restore from being
					// paired with this result.
					editor.remove("restore_result_message");
				}
				// The result is written synchronously before the broadcast below.
				editor.commit();

				Intent intent = new Intent(MainActivity.ACTION_RESTORE_RESULT);
				// Restricting the intent to this package keeps the broadcast inside the app.
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				break;
			}
			case 1: {
				// Runs on a background thread; primary is the activity and secondary the chosen
				// backup uri.
				Uri uri = (Uri) secondary;
				JSONObject payload = null;
				try {
					// Each outcome goes back to the UI thread as a new task: mode 2 with the
					// exception, or mode 3 with the parsed payload.
					payload = BackupHelper.readBackup(((MainActivity) primary), uri);
				} catch (Exception error) {
					((MainActivity) primary).runOnUiThread(new BackupRestoreTask(((MainActivity) primary), error, 2));
					return;
				}
				((MainActivity) primary).runOnUiThread(new BackupRestoreTask(((MainActivity) primary), payload, 3));
				return;
			}
			case 2: {
				// Reading the backup failed.
				// The activity may have been closed while the read ran in the background.
				if (((MainActivity) primary).isFinishing() || ((MainActivity) primary).isDestroyed()) {
					return;
				}
				((MainActivity) primary).restoreButton.setEnabled(true);
				((MainActivity) primary).restoreProgress.setVisibility(View.INVISIBLE);
				// Same blank-message fallback as mode 0.
				String message = ((Exception) secondary).getMessage();
				if (message == null || message.trim().isEmpty()) {
					message = ((Exception) secondary).getClass().getSimpleName();
				}
				((MainActivity) primary).showRestoreError(message);
				break;
			}
			case 3: {
				// Ask before restoring the loaded backup.
				MainActivity activity = ((MainActivity) primary);
				// Both checks keep the UI of an activity that closed during the background read
				// from being touched.
				if (activity.isFinishing()) {
					return;
				}
				if (activity.isDestroyed()) {
					return;
				}
				activity.restoreButton.setEnabled(true);
				activity.restoreProgress.setVisibility(View.INVISIBLE);
				// Confirming hands the payload to DialogClickHandler case 0, which clears the old
				// result and queues mode 0 of this class on the executor; cancel does nothing
				// more.
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.backup_restore_title)
						.setMessage(R.string.backup_restore_message)
						.setPositiveButton(R.string.backup_restore_confirm, new DialogClickHandler(activity, (JSONObject) secondary, 0))
						.setNegativeButton(R.string.action_cancel, null)
						.show();

				activity.applyDialogStyle(dialog, true);
				break;
			}
			case 4: {
				// The favorite set is changed first, then the adapter reloads favorites and
				// rebuilds rows before a full redraw, so the rows reflect the new state.
				OverviewAdapter adapter = (OverviewAdapter) primary;
				adapter.favoriteStore.toggleFavorite(((AppEntry) secondary).packageName);
				adapter.refreshFavorites();
				adapter.rebuildRows();
				adapter.notifyDataSetChanged();
				break;
			}
			case 5: {
				OverviewAdapter adapter = (OverviewAdapter) primary;
				// Uses the adapter's own shortcut repository. The default case goes through the
				// activity's shortcutStore and refreshes the activity instead.
				adapter.shortcutRepository.togglePinned(((Shortcut) secondary).shortcutId);
				adapter.refreshShortcuts();
				adapter.rebuildRows();
				adapter.notifyDataSetChanged();
				break;
			}
			default: {
				Shortcut shortcut = (Shortcut) secondary;
				// Toggle the shortcut's pin and refresh the shortcut list.
				MainActivity activity = ((OverviewAdapter) primary).onItemClick.activity;
				activity.shortcutStore.togglePinned(shortcut.shortcutId);
				activity.refreshShortcuts();
			}
		}

	}

}
