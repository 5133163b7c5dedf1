/*
 * Ends the selection in the activity when a toolbar button is clicked. Kind 0 and all other kinds
 * do the same, reaching the activity through the adapter's onHideClick holder.
 */
package app.ui;

import android.view.View;

import de.dradatec.appstow.MainActivity;

/**
 * Toolbar button listener of the overview; both kinds end the selection in the activity.
 */
public final class ToolbarClickHandler implements View.OnClickListener {

    public final int kind;

    public final OverviewAdapter presenter;

    public ToolbarClickHandler(OverviewAdapter presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {

        final OverviewAdapter presenter = this.presenter;

        switch (kind) {
            case 0: {
                ActivityHolder callbacks1_2 = presenter.onHideClick;
                // getClass() throws NullPointerException if onHideClick is null, before the
                // activity is touched.
                callbacks1_2.getClass();
                ((MainActivity) callbacks1_2.activity).finishSelection();
                break;
            }
            default: {
                ActivityHolder callbacks3 = presenter.onHideClick;
                callbacks3.getClass();
                ((MainActivity) callbacks3.activity).finishSelection();
            }
        }

    }

}
