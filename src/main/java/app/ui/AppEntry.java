/*
 * Holds one launchable activity's label, package name, ResolveInfo and list position, along with
 * an icon cache that starts empty and is filled later; the lowercase copies of label and package
 * are computed once in the constructor.
 */
package app.ui;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public final class AppEntry {

    public final String         label;
    public final String         lowerLabel;
    public final String         packageName;
    public final String         lowerPackageName;
    public final ResolveInfo    resolveInfo;
    public final int            position;
    /**
     * Written by the background icon task and read on the main thread during binding, hence
     * volatile; null means no icon has been loaded yet.
     */
    public volatile Drawable.ConstantState cachedIcon;

    public AppEntry(String label, String packageName, ResolveInfo ri, int position) {
        this.label       = label;
        this.packageName = packageName;
        this.resolveInfo = ri;
        this.cachedIcon      = null;
        this.lowerLabel      = label.toLowerCase(Locale.ROOT);
        this.lowerPackageName = packageName.toLowerCase(Locale.ROOT);
        this.position        = position;
    }
}
