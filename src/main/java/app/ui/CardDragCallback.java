/*
 * Drives drag-to-reorder for one of two lists, chosen by type: 0 for the statistics cards and any
 * other value for the overview. getMovementFlags decides which directions a drag may take. onMove
 * swaps entries in the adapter's lists as the drag passes over rows and notifies the adapter.
 * clearView persists the resulting order once, when the drag ends.
 */
package app.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

import java.util.Collections;

public final class CardDragCallback extends ItemTouchHelper.Callback {
    /**
     * 0 selects statisticsCardAdapter; any other value selects overviewAdapter.
     */
    public final int type;
    public final MainActivity activity;

    public CardDragCallback(MainActivity mainActivity, int type) {
        super();
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        switch (this.type) {
            case 0:
                // Cards may move vertically only while cardReorderMode is on; otherwise no
                // direction is allowed, so no drag starts.
                return makeMovementFlags(this.activity.cardReorderMode ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
            default:
                final MainActivity par = this.activity;
                final OverviewAdapter adapter = par.overviewAdapter;
                // All four directions are allowed in two states. One is section sort mode in
                // expanded view with no focused section and an empty search query. The other is
                // expanded view whose focused section equals sortingSection. Every other state
                // allows vertical moves only.
                if (!adapter.sortMode || !adapter.expandedMode || adapter.focusedSection != null || !adapter.searchQuery.isEmpty()) {
                    if (!par.overviewAdapter.expandedMode) {
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                    }
                    final String focusedSection = par.overviewAdapter.focusedSection;
                    if (focusedSection == null || !focusedSection.equals(par.overviewAdapter.sortingSection)) {
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                    }
                }
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2) {
        switch (this.type) {
            case 0:
                final MainActivity par = this.activity;
                // Moves are refused while card reorder mode is off, even if a drag is running.
                if (!par.cardReorderMode) {
                    return false;
                }
                final StatisticsCardAdapter cardAdapter = par.statisticsCardAdapter;
                final int fromPosition = viewHolder.getBindingAdapterPosition();
                final int toPosition = viewHolder2.getBindingAdapterPosition();
                if (cardAdapter.reorderEnabled) {
                    // NO_POSITION is the position of a holder no longer bound to the adapter;
                    // both positions must also lie inside the card list before swapping.
                    if (fromPosition != RecyclerView.NO_POSITION) {
                        if (toPosition != RecyclerView.NO_POSITION) {
                            if (fromPosition >= 0 && toPosition >= 0 && fromPosition < cardAdapter.cards.size()) {
                                // With five cards, for example, a target position of 5 is out of
                                // range and the move is refused; valid indices are 0 to 4.
                                if (toPosition >= cardAdapter.cards.size()) {
                                    return false;
                                }
                                // The list swap and notifyItemMoved use the same positions so the
                                // adapter and its data stay in step. The order is saved later, in
                                // clearView.
                                Collections.swap(cardAdapter.cards, fromPosition, toPosition);
                                cardAdapter.notifyItemMoved(fromPosition, toPosition);
                                return true;
                            }
                            return false;
                        }
                    }
                }
                return false;
            default:
                final int from = viewHolder.getBindingAdapterPosition();
                final int to = viewHolder2.getBindingAdapterPosition();
                final OverviewAdapter adapter = this.activity.overviewAdapter;
                if (adapter.sortMode) {
                    // In section sort mode each row stands for a section, so sections and items
                    // are swapped at the same indices to keep the two lists aligned. Both indices
                    // must therefore lie within sections.
                    if (adapter.sortMode && from >= 0 && to >= 0 && from < adapter.sections.size() && to < adapter.sections.size()) {
                        // Every entry in sections is expected to be a CategoryItem; any other type
                        // makes this cast throw.
                        final CategoryItem categoryItem = (CategoryItem) adapter.sections.get(from);
                        if (adapter.canMoveItem(categoryItem)) {
                            return false;
                        }
                        Collections.swap(adapter.sections, from, to);
                        Collections.swap(adapter.items, from, to);
                        adapter.notifyItemMoved(from, to);
                        return true;
                    }
                    return false;
                }
                // Outside section sort mode, rows may move only inside the section named by
                // sortingSection. With no such section, every move is refused.
                final String sortingSection = adapter.sortingSection;
                if (sortingSection == null) {
                    return false;
                }
                if (adapter.sortingSection == null || from < 0 || to < 0) {
                    return false;
                }
                // items holds every displayed row, including the non-item rows rejected just
                // below, so bounds are checked against it.
                if (from >= adapter.items.size() || to >= adapter.items.size()) {
                    return false;
                }
                final OverviewRow item = (OverviewRow) adapter.items.get(from);
                final OverviewRow otherItem = (OverviewRow) adapter.items.get(to);
                if (!item.isItemRow() || !otherItem.isItemRow()) {
                    return false;
                }
                // Both rows must belong to the sorting section, so a drag cannot carry an item
                // across a section boundary.
                if (!adapter.sortingSection.equals(item.section.id)) {
                    return false;
                }
                if (adapter.sortingSection.equals(otherItem.section.id)) {
                    // The key passed to isInSortedSet depends on the row type. Type 2 rows use
                    // appKey on the app's package name; other item rows use shortcutKey on the
                    // shortcut id.
                    if (adapter.isInSortedSet(item.section,
                            item.type == 2 ? OrderStore.appKey(item.app.packageName) : OrderStore.shortcutKey(item.shortcut.shortcutId))) {
                        return false;
                    }
                    // Only items is swapped here. saveSortOrder in clearView writes the new order
                    // after the drag ends.
                    Collections.swap(adapter.items, from, to);
                    adapter.notifyItemMoved(from, to);
                    return true;
                }
                return false;
        }
    }

    /**
     * ItemTouchHelper calls this when a drag ends, so the order is written once per drag rather
     * than on every onMove step.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        switch (this.type) {
            case 0:
                super.clearView(recyclerView, viewHolder);
                final MainActivity par = this.activity;
                if (par.cardReorderMode && par.statisticsCardAdapter != null) {
                    // The card order is stored as one comma-joined string under
                    // statistics_card_order_v2. For example, ids a, b and c in that order become
                    // "a,b,c". apply writes the value asynchronously.
                    par.statisticsPrefs.edit().putString("statistics_card_order_v2", String.join(",", par.statisticsCardAdapter.getCardOrder())).apply();
                }
            break;

            default:
                super.clearView(recyclerView, viewHolder);
                final MainActivity owner = this.activity;
                final OverviewAdapter adapter = owner.overviewAdapter;
                if (adapter.sortMode) {
                    // In section sort mode, the section order is committed to sectionOrderStore
                    // and the overview is rebuilt. Otherwise the item order of the section being
                    // sorted, if there is one, is saved.
                    owner.sectionOrderStore.commit(owner.sectionOrder);
                    owner.refreshOverview();
                } else if (adapter.sortingSection != null) {
                    adapter.saveSortOrder();
                }
        }
    }

    /**
     * getMovementFlags always passes 0 as the swipe directions, so there is nothing to handle
     * here.
     */
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
