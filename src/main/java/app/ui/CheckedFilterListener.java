/*
 * When its checkbox changes, describes the sorting the filter resolves to for the new state
 * combined with a second checkbox. It then has the activity show that description against a fixed
 * off text in a label pair.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

/**
 * Updates a before/after label pair with the filter description when the
 * checkbox changes, combined with the state of a second checkbox.
 */
public final class CheckedFilterListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public final TextView valueLabel;

    public final TextView firstLabel;

    public final String offText;

    public final SortingSettings filter;

    public final CheckBox checkBox;

    public CheckedFilterListener(MainActivity activity, TextView valueLabel, TextView firstLabel, String offText,
                                 SortingSettings filter, CheckBox checkBox) {
        this.activity = activity;
        this.valueLabel = valueLabel;
        this.firstLabel = firstLabel;
        this.offText = offText;
        this.filter = filter;
        this.checkBox = checkBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Read at event time, so the description uses the other box's current state.
        boolean second = checkBox.isChecked();

        // Argument order: the other box comes first and this box second, the reverse of
        // CheckedLabelsListener.
        String text = activity.describeSorting(filter.resolve(second, isChecked));

        TextView firstView = this.firstLabel;
        TextView valueView = this.valueLabel;
        String offText = this.offText;

        // offText is the fixed reference and text the newly resolved description.
        activity.showComparison(valueView, firstView, offText, text);

    }

}
