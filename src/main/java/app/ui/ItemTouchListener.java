/*
 * Handles touches on item handles for two adapters, chosen by mode. Mode 0 reports a press on a
 * grid section to the overview adapter's drag starter. Any other mode starts a drag of a
 * statistics card through the activity's ItemTouchHelper while card reordering is on.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

/**
 * Touch listener for item handles: mode 0 forwards the press to the overview
 * adapter, other modes start a drag when dragging is enabled.
 */
public final class ItemTouchListener implements View.OnTouchListener {

    /**
     * Cast to OverviewAdapter in mode 0 and to StatisticsCardAdapter otherwise, so it must match
     * mode.
     */
    public final RecyclerView.Adapter holder;

    /**
     * Must be a GridSectionViewHolder in mode 0 and a StatisticsCardHolder otherwise.
     */
    public final RecyclerView.ViewHolder viewHolder;

    public final int mode;

    public ItemTouchListener(RecyclerView.Adapter holder, RecyclerView.ViewHolder viewHolder, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.viewHolder = viewHolder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        final boolean down;

        switch (mode) {
            case 0: {
                OverviewAdapter overviewAdapter = (OverviewAdapter) holder;
                down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
                if(down) {
                    overviewAdapter.onDragStart.onPress((GridSectionViewHolder)viewHolder);
                }
                // Returning false leaves the touch unconsumed, so the view's other handling still
                // sees it.
                return false;
            }
            default: {
                StatisticsCardAdapter cardAdapter = (StatisticsCardAdapter) holder;
                boolean cardDown = event.getActionMasked() == MotionEvent.ACTION_DOWN;
                if (cardDown) {
                    MainActivity activity = cardAdapter.callbacks.activity;
                    // Outside reorder mode, or while the helper is null, ACTION_DOWN does nothing
                    // but is still consumed.
                    if (activity.cardReorderMode) {
                        ItemTouchHelper controller = activity.cardTouchHelper;
                        if (controller != null) {
                            controller.startDrag(((StatisticsCardHolder) viewHolder));
                        }
                    }
                }
                // Consumes only ACTION_DOWN; later events of the gesture return false.
                return cardDown;
            }
        }

    }

}
