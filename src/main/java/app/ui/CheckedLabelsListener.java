/*
 * Keeps two label pairs in step with one checkbox. The first pair switches between a fixed on text
 * and a fixed off text. The second pair shows the sorting description the filter resolves to for
 * this box together with another checkbox. Both pairs go through the activity's showComparison,
 * with the respective off text as reference.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

/**
 * Updates two before/after label pairs when the checkbox changes; the second
 * pair shows the filter description for both checkbox states.
 */
public final class CheckedLabelsListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public final TextView firstLabel;

    public final TextView firstValue;

    /**
     * Reference text of the first pair and also its value when unchecked.
     */
    public final String firstOffText;

    public final String firstOnText;

    public final SortingSettings filter;

    public final CheckBox checkBox;

    public final TextView secondLabel;

    public final TextView secondValue;

    public final String secondOffText;

    public CheckedLabelsListener(MainActivity activity, TextView firstLabel, TextView firstValue, String firstOffText,
                                 String firstOnText, SortingSettings filter, CheckBox checkBox,
                                 TextView secondLabel, TextView secondValue, String secondOffText) {
        this.activity = activity;
        this.firstLabel = firstLabel;
        this.firstValue = firstValue;
        this.firstOffText = firstOffText;
        this.firstOnText = firstOnText;
        this.filter = filter;
        this.checkBox = checkBox;
        this.secondLabel = secondLabel;
        this.secondValue = secondValue;
        this.secondOffText = secondOffText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Example: when checked, firstOnText is shown against firstOffText; when unchecked,
        // firstOffText is shown against itself.
        String currentText = isChecked ?
                firstOnText : this.firstOffText;

        activity.showComparison(firstLabel, firstValue, this.firstOffText, currentText);

        // This box's new state goes first and the other box's current state second.
        String secondText = activity.describeSorting(filter.resolve(isChecked, checkBox.isChecked()));

        TextView secondValueView = this.secondValue;
        String secondOffText = this.secondOffText;

        activity.showComparison(secondLabel, secondValueView, secondOffText, secondText);

    }

}
