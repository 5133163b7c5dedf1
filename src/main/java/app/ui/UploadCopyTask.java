/*
 * Copies files picked for a web upload into private cache files and hands FileProvider URIs for
 * the copies back to the page's file chooser. Kind 0 does the copying, then posts a new kind 1
 * task carrying the prepared URIs through runOnUiThread. Kind 1 passes them to finishFileChooser
 * only while the activity is alive. Each selection gets its own directory, registered in the
 * activity's uploadDirectories while in use and removed and deleted when the copy fails.
 */
package app.ui;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.dradatec.appstow.WebAppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Kind 0 copies the picked content URIs into the cache and shares the copies
 * through the file provider; kind 1 delivers the result on the UI thread.
 */
public final class UploadCopyTask implements Runnable {
        public final WebAppActivity activity;

        public final Uri[] uris;
        public final int kind;

        public UploadCopyTask(WebAppActivity activity, Uri[] uris, int kind) {
            this.kind = kind;
            this.activity = activity;
            this.uris = uris;
        }

        @Override
        public void run() {
            switch (this.kind) {
                case 0:
                    // Stays null when there is nothing to copy, a directory can't be made, or any
                    // file fails; the chooser then gets a null result.
                    Uri[] prepared = null;
                    if (uris.length != 0) {
                        File root = new File(activity.getCacheDir(), "webapp-upload");
                        if (root.exists() || root.mkdirs()) {
                            // nanoTime gives each selection its own folder under webapp-upload, so
                            // concurrent or repeated picks don't share files.
                            File temporaryDirectory = new File(root, "selection-" + System.nanoTime());
                            if (temporaryDirectory.mkdirs()) {
                                // The directory is registered before copying starts, so it is
                                // tracked even if the copy is interrupted.
                                activity.uploadDirectories.add(temporaryDirectory);
                                try {
                                    ArrayList<Uri> preparedUris = new ArrayList<>();
                                    for (int i = 0; i < uris.length; i++) {
                                        // Interrupt checks before each file and after each read
                                        // turn cancellation into an IOException, which discards
                                        // the whole selection.
                                        if (Thread.currentThread().isInterrupted()) {
                                            throw new IOException("Upload copy cancelled.");
                                        }
                                        Uri source = uris[i];
                                        // Only content: URIs are copied; a null entry or any other
                                        // scheme, such as file:, fails the entire selection.
                                        if (source == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(source.getScheme())) {
                                            throw new IOException("Unsupported upload URI.");
                                        }
                                        String displayName = activity.uploadFileName(source, i);
                                        File preparedFile = new File(temporaryDirectory, displayName);
                                        // A name clash gets the index as prefix: two picks named
                                        // a.jpg at indexes 0 and 1 become a.jpg and 1-a.jpg.
                                        if (preparedFile.exists()) preparedFile = new File(temporaryDirectory, i + "-" + displayName);
                                        try (InputStream input = activity.getContentResolver().openInputStream(source);
                                             FileOutputStream output = new FileOutputStream(preparedFile)) {
                                            if (input == null) {
                                                throw new IOException("Could not open selected upload.");
                                            }
                                            byte[] buffer = new byte[32 * 1024];
                                            int read;
                                            while ((read = input.read(buffer)) != -1) {
                                                if (Thread.currentThread().isInterrupted()) {
                                                    throw new IOException("Upload copy cancelled.");
                                                }
                                                output.write(buffer, 0, read);
                                            }
                                            output.flush();
                                        }
                                        // The authority must match the FileProvider declared in
                                        // the manifest; a file outside its configured paths makes
                                        // getUriForFile throw, caught below.
                                        preparedUris.add(
                                                FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", preparedFile)
                                        );
                                    }
                                    prepared = preparedUris.toArray(new Uri[0]);
                                } catch (IOException | RuntimeException e) {
                                    activity.uploadDirectories.remove(temporaryDirectory);
                                    WebAppActivity.deleteRecursively(temporaryDirectory);
                                }
                            }
                        }
                    }
                    activity.runOnUiThread(new UploadCopyTask(activity, prepared, 1));
                    break;
                default:
                    // The chooser may be resolved only while the activity is alive; after
                    // finishing or destruction the result is dropped.
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()) {
                        activity.finishFileChooser(WebAppActivity.toChooserResult(uris));
                    }
                    break;
            }
        }
    }
