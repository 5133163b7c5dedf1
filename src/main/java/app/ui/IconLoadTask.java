/*
 * Runs both steps of one asynchronous icon load. The background step resolves the drawable, caches
 * it on the AppEntry and posts a second instance to IconLoader's main-thread handler. That second
 * instance draws the icon only if the target view still expects it.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Mode 0 loads an app icon in the background; mode 1 applies the loaded icon on the main thread.
 */
public final class IconLoadTask implements Runnable {

    public final IconLoader iconLoader;
    public final ImageView view;
    public final Object payload;
    public final String tag;
    public final int mode;

    public IconLoadTask(IconLoader loader, ImageView v, AppEntry item, String tag) {
        this.mode        = 0;
        this.iconLoader  = loader;
        this.view        = v;
        this.payload     = item;
        this.tag         = tag;
    }

    public IconLoadTask(IconLoader loader, String tag, ImageView v, Drawable.ConstantState newState) {
        this.mode        = 1;
        this.iconLoader  = loader;
        this.tag         = tag;
        this.view        = v;
        this.payload     = newState;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                IconLoader loader = iconLoader;
                ImageView v   = view;
                AppEntry item = (AppEntry) payload;
                String expectedTag = this.tag;
                Drawable.ConstantState state = null;
                // Any runtime failure from loadIcon is ignored and treated like a null drawable.
                try {
                    Drawable d = item.resolveInfo.loadIcon(loader.packageManager);
                    if (d != null) state = d.getConstantState();
                } catch (RuntimeException ignore) {}
                if (state == null) state = loader.defaultIcon;
                // The default icon is cached as well, so later binds of this entry skip the
                // background load.
                item.cachedIcon = state;
                loader.mainHandler.post(new IconLoadTask(loader, expectedTag, v, state));
                return;
            }
            default: {
                IconLoader loader = iconLoader;
                String expectedTag = tag;
                ImageView v = view;
                Drawable.ConstantState state = (Drawable.ConstantState) payload;
                // Once the loader is cancelled, pending results are discarded.
                if (loader.cancelled) return;
                // The tag set in bindIcon has the form package/activity; a recycled view rebound
                // to another entry carries a different tag, so the stale result is dropped.
                if (!expectedTag.equals(v.getTag())) return;
                if (state != null) {
                    v.setImageDrawable(state.newDrawable(v.getResources()));
                } else if (loader.defaultIcon != null) {
                    v.setImageDrawable(loader.defaultIcon.newDrawable(v.getResources()));
                } else {
                    // Final fallback when there is neither a loaded state nor a default state.
                    v.setImageDrawable(loader.packageManager.getDefaultActivityIcon());
                }
            }
        }
    }
}
