/*
 * Binds app icons to ImageViews. An AppEntry's cached state is drawn right away when present;
 * otherwise a placeholder is shown while an IconLoadTask loads the real icon on a two-thread pool
 * and posts it back through mainHandler.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IconLoader {

    public final PackageManager packageManager;
    public final Drawable.ConstantState defaultIcon;
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public volatile boolean cancelled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IconLoader(PackageManager pm) {
        packageManager        = pm;
        Drawable d = pm.getDefaultActivityIcon();
        defaultIcon = d != null ? d.getConstantState() : null;
    }

    public void bindIcon(ImageView v, AppEntry item) {
        String tag = item.packageName + "/" + item.resolveInfo.activityInfo.name;
        // The tag is set before any return, so an older pending load for this view sees a mismatch
        // and skips drawing.
        v.setTag(tag);
        Drawable.ConstantState cached = item.cachedIcon;
        if (cached != null) {
            v.setImageDrawable(cached.newDrawable(v.getResources()));
            return;
        }
        if (defaultIcon != null) {
            v.setImageDrawable(defaultIcon.newDrawable(v.getResources()));
        } else {
            v.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
        if (!cancelled) {
            try {
                // Submission failures, such as a rejected task, are swallowed and the placeholder
                // stays in place.
                executor.execute(new IconLoadTask(this, v, item, tag));
            } catch (RuntimeException ignore) {}
        }
    }
}
