/*
 * Updates a pair of name labels when the checkbox changes. The shown name is the customized one
 * when checked and the inner name otherwise. Mode 1 builds highlighted spans and sets them
 * directly on both views, which must then be EllipsizedLinesTextView instances. Every other mode
 * passes both strings to the activity's showComparison.
 */
package app.ui;

import android.text.SpannableString;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.dradatec.appstow.EllipsizedLinesTextView;
import de.dradatec.appstow.MainActivity;

/**
 * Shows the original and the customized name side by side when the checkbox
 * changes; mode 1 renders both as highlighted comparison texts.
 */
public final class CheckedTextListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Mode 0 and any value other than 1 behave the same; only mode 1 differs.
     */
    public final int mode;

    public final MainActivity activity;

    public final TextView aliasLabel;

    public final TextView system;

    public final String innerName;

    public final String customizedName;

    public CheckedTextListener(MainActivity activity, TextView system, TextView aliasLabel, String innerName, String customizedName, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.system = system;
        this.aliasLabel = aliasLabel;
        this.innerName = innerName;
        this.customizedName = customizedName;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        TextView systemTextView = this.system;
        TextView aliasTextView = this.aliasLabel;
        String name = this.innerName;

        String customizedName;

        MainActivity activity = this.activity;

        switch (mode) {
            case 0: {
                customizedName = isChecked ? this.customizedName : name;
                break;
            }
            case 1: {
                customizedName = isChecked ? this.customizedName : name;

                // The system view gets the inner name styled against itself as a baseline.
                SpannableString comparisonText = new SpannableString(name);

                activity.styleComparison(comparisonText, name);

                ((EllipsizedLinesTextView) systemTextView).setComparisonText(comparisonText);

                // The alias view gets the diff of the inner name against the chosen name; when
                // unchecked, both arguments are the same string.
                comparisonText = activity.diffSpannable(name, customizedName);
                activity.styleComparison(comparisonText, customizedName);

                ((EllipsizedLinesTextView) aliasTextView).setComparisonText(comparisonText);
                // Returns early so showComparison does not overwrite the styled texts.
                return;
            }
            default: {
                customizedName = isChecked ? this.customizedName : name;
                break;
            }

        }

        // The inner name is the reference and customizedName the chosen value.
        activity.showComparison(systemTextView, aliasTextView, name, customizedName);

    }

}
