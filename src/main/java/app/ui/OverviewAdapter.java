/*
 * Turns a list of sections plus the loaded apps and shortcuts into one flat list of OverviewRow
 * entries, and binds those rows to list or grid view holders. rebuildRows is the central step.
 * When order saving is on, it first persists each section's order through OrderStore. It then
 * fills items according to the search query, expandedMode, focusedSection, sortMode and each
 * section's expanded flag. setApps and applyState refresh favorites and shortcuts, then call
 * rebuildRows and notifyDataSetChanged; setSearchQuery and endSorting only rebuild and notify.
 * Binding reads the same flags to decide which buttons, drag handles and listeners each row gets,
 * and those listener objects hold a reference back to this adapter.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui2.UiUtils;
import de.dradatec.appstow.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final UiSettings labelProvider;
    public final IconLoader iconLoader;
    public final ShortcutRepository shortcutRepository;
    public final OrderStore sortOrderStore;
    /**
     * Section headers in display order, stored as passed rather than copied; every rebuild walks
     * them in this order.
     */
    public final ArrayList sections;
    /**
     * The rows the RecyclerView shows, rebuilt by rebuildRows: row type 0 is a section header, 1 a
     * message, 2 an app, 3 a shortcut.
     */
    public final ArrayList items = new ArrayList<>();
    /**
     * Every loaded app, replaced as a whole by setApps; favoriteApps and the per-category lists
     * are filtered from it.
     */
    public final ArrayList apps = new ArrayList<>();
    /**
     * Subset of apps rebuilt by refreshFavorites; the constructor does not fill it, so it stays
     * empty until setApps or applyState runs.
     */
    public final ArrayList favoriteApps = new ArrayList<>();
    /**
     * Copy of the repository's shortcuts, reloaded by refreshShortcuts.
     */
    public final ArrayList shortcuts = new ArrayList<>();
    public final FavoriteStore favoriteStore;
    public final ActivityHolder onDragStart;
    public final ActivityHolder onSectionClick;
    public final ActivityHolder onSortClick;
    public final ActivityHolder onItemClick;
    public final ActivityHolder onLongClick;
    public final ActivityHolder onHideClick;
    public final ActivityHolder onMoveClick;
    public final ActivityHolder onSearchClick;
    public boolean itemsSortable;
    public boolean categoriesEnabled;
    public boolean shortcutsEnabled;
    public boolean customSortEnabled;
    public boolean automaticMode;
    public boolean saveOrderEnabled;
    public boolean expandedMode;
    public boolean favoritesEnabled;
    /**
     * Id of the single section to list; null lists all sections.
     */
    public String focusedSection;
    /**
     * Kept trimmed and lowercased by setSearchQuery; empty means no search is active.
     */
    public String searchQuery = "";
    /**
     * Favorite keys used instead of the favorite store while automaticMode is set; applyState
     * clears it.
     */
    public final HashSet automaticFavoriteIds = new HashSet<>();
    public boolean sortMode;
    /**
     * Id of the section whose items are being reordered, or null when none is; endSorting saves
     * and clears it.
     */
    public String sortingSection;
    /**
     * Ranking maps handed to AppCatalog.applyCustomOrder; applyState refills them only when order
     * saving is on.
     */
    public final HashMap itemRanks = new HashMap<>();
    public final HashMap itemPositions = new HashMap<>();
    public final HashMap extraRanks = new HashMap<>();

    /**
     * Only shortcuts are loaded here; apps and favorites stay empty until setApps, so the first
     * rebuild lists no app rows.
     */
    public OverviewAdapter(ArrayList sections, FavoriteStore favoriteStore, UiSettings labelProvider, IconLoader iconLoader, ShortcutRepository shortcutRepository, OrderStore sortOrderStore, ActivityHolder onSectionClick, ActivityHolder onItemClick, ActivityHolder onSearchClick, ActivityHolder onDragStart, ActivityHolder onSortClick, ActivityHolder onMoveClick, ActivityHolder onHideClick, ActivityHolder onLongClick) {
        this.sections = sections;
        this.favoriteStore = favoriteStore;
        this.labelProvider = labelProvider;
        this.iconLoader = iconLoader;
        this.shortcutRepository = shortcutRepository;
        this.sortOrderStore = sortOrderStore;
        this.onSectionClick = onSectionClick;
        this.onItemClick = onItemClick;
        this.onSearchClick = onSearchClick;
        this.onDragStart = onDragStart;
        this.onSortClick = onSortClick;
        this.onMoveClick = onMoveClick;
        this.onHideClick = onHideClick;
        this.onLongClick = onLongClick;
        refreshShortcuts();
        rebuildRows();
    }

    /**
     * The icon and the spoken description both name the action a tap performs: remove when active,
     * add otherwise.
     */
    public static void bindFavorite(AppItemViewHolder holder, boolean active) {
        int icon = active ? R.drawable.ic_star_filled : R.drawable.ic_star_outline;
        int description = active ? R.string.action_remove_favorite : R.string.action_add_favorite;
        holder.favoriteButton.setImageResource(icon);
        holder.favoriteButton.setContentDescription(holder.itemView.getContext().getString(description));
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    // Rows shown in the grid layout use view type 4 (section) and 5 (item)
    @Override
    public final int getItemViewType(int position) {
        // Rows picked by isReorderRow map a header to 4 and any other row to 5; every other row
        // uses its own row type, 0 to 3, as the view type.
        if (isReorderRow(position)) {
            return (((OverviewRow) items.get(position)).type == 0) ? 4 : 5;
        }
        return (((OverviewRow) items.get(position)).type);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so the branches below set to null any listener they do not need;
        // otherwise a reused holder would keep one from an earlier row.
        OverviewRow row = (OverviewRow) items.get(position);
        // Grid section tile: in sort mode taps are off, and long press and the drag handle are
        // wired only when the handle is shown; outside sort mode a tap goes to MenuClickListener
        // with the section.
        if (holder instanceof GridSectionViewHolder) {
            GridSectionViewHolder gridHolder = (GridSectionViewHolder) holder;
            CategoryItem section = row.section;
            gridHolder.symbolView.setText(section.symbol);
            gridHolder.nameView.setText(section.name);
            gridHolder.itemView.setContentDescription(section.name);
            boolean canMove = sortMode && !canMoveItem(section);
            gridHolder.dragHandle.setVisibility(canMove ? View.VISIBLE : View.GONE);
            if (sortMode) {
                gridHolder.itemView.setOnClickListener(null);
                if (canMove) {
                    gridHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, gridHolder, 2));
                    gridHolder.dragHandle.setOnTouchListener(new ItemTouchListener(this, gridHolder, 0));
                } else {
                    gridHolder.itemView.setOnLongClickListener(null);
                    gridHolder.itemView.setLongClickable(false);
                    gridHolder.dragHandle.setOnTouchListener(null);
                }
            } else {
                gridHolder.dragHandle.setOnTouchListener(null);
                gridHolder.itemView.setOnLongClickListener(null);
                gridHolder.itemView.setLongClickable(false);
                gridHolder.itemView.setOnClickListener(new MenuClickListener(this, section, 3));
            }
            return;
        }
        if (holder instanceof OverviewSectionHolder) {
            OverviewSectionHolder sectionHolder = (OverviewSectionHolder) holder;
            CategoryItem section = row.section;
            boolean selectedSection = section.id.equals(sortingSection);
            // fullFocus means this is the focused section in the expanded layout with no search,
            // so its header acts as a screen title with the full name, no background, no side
            // padding and a taller minimum height.
            boolean fullFocus = expandedMode && section.id.equals(focusedSection) && searchQuery.isEmpty();
            sectionHolder.title.setText(fullFocus ? section.name : section.label);
            sectionHolder.itemView.setMinimumHeight(fullFocus ? sectionHolder.itemView.getResources().getDimensionPixelSize(R.dimen.icon_button_size) : sectionHolder.minimumHeight);
            if (fullFocus) {
                sectionHolder.itemView.setBackground(null);
                sectionHolder.itemView.setPaddingRelative(0, sectionHolder.itemView.getPaddingTop(), 0, sectionHolder.itemView.getPaddingBottom());
                sectionHolder.title.setTextAppearance(R.style.UiScreenTitle);
            } else {
                sectionHolder.itemView.setBackgroundResource(R.drawable.overview_section_background);
                sectionHolder.itemView.setPaddingRelative(sectionHolder.itemView.getResources().getDimensionPixelSize(R.dimen.spacing_md), sectionHolder.itemView.getPaddingTop(), sectionHolder.itemView.getResources().getDimensionPixelSize(R.dimen.spacing_sm), sectionHolder.itemView.getPaddingBottom());
                sectionHolder.title.setTextAppearance(R.style.UiBodyText);
            }
            // Set after setTextAppearance, so the style's own typeface cannot override the bold
            // weight.
            sectionHolder.title.setTypeface(sectionHolder.title.getTypeface(), Typeface.BOLD);
            // Layout and back buttons appear only on the focused title header, and only while
            // neither sort mode nor item sorting of this section is active.
            sectionHolder.layoutButton.setVisibility(expandedMode && section.id.equals(focusedSection) && searchQuery.isEmpty() && !sortMode && !selectedSection ? View.VISIBLE : View.GONE);
            sectionHolder.layoutButton.setOnClickListener(new SectionActionListener(this, section, 0));
            sectionHolder.backButton.setVisibility(expandedMode && section.id.equals(focusedSection) && searchQuery.isEmpty() && !sortMode && !selectedSection ? View.VISIBLE : View.GONE);
            sectionHolder.backButton.setOnClickListener(new ToolbarClickHandler(this, 0));
            sectionHolder.sortButton.setVisibility(sortMode || !searchQuery.isEmpty() || canSortSection(section) ? View.GONE : View.VISIBLE);
            // One button toggles: it shows a done icon while this section is being sorted and the
            // sort icon otherwise, and SelectionClickListener receives the current state.
            sectionHolder.sortButton.setImageResource(selectedSection ? R.drawable.ic_done : R.drawable.ic_sort_overview);
            sectionHolder.sortButton.setContentDescription(sectionHolder.itemView.getContext().getString(selectedSection ? R.string.action_finish_section_item_sorting : R.string.action_sort_section_items));
            sectionHolder.chevron.setVisibility(!sortMode && !selectedSection && searchQuery.isEmpty() && !fullFocus ? View.VISIBLE : View.GONE);
            sectionHolder.dragHandle.setVisibility(sortMode && !canMoveItem(section) ? View.VISIBLE : View.GONE);
            // The chevron is flipped 180 degrees for an expanded section.
            sectionHolder.chevron.setRotation(section.expanded ? 180.0F : 0.0F);
            sectionHolder.sortButton.setOnClickListener(new SelectionClickListener(this, selectedSection, section));
            // Header taps do nothing in sort mode, while this section is being sorted, or during a
            // search; with a focused section ToolbarClickHandler takes the tap, otherwise
            // SectionActionListener gets the section.
            if (sortMode) {
                sectionHolder.itemView.setOnClickListener(null);
                if (canMoveItem(section)) {
                    sectionHolder.dragHandle.setOnTouchListener(null);
                } else {
                    sectionHolder.dragHandle.setOnTouchListener(new PressTouchListener(this, sectionHolder));
                }
            } else {
                sectionHolder.dragHandle.setOnTouchListener(null);
                if (selectedSection || !searchQuery.isEmpty()) {
                    sectionHolder.itemView.setOnClickListener(null);
                } else if (focusedSection != null) {
                    sectionHolder.itemView.setOnClickListener(new ToolbarClickHandler(this, 1));
                } else {
                    sectionHolder.itemView.setOnClickListener(new SectionActionListener(this, section, 1));
                }
            }
            return;
        }
        if (holder instanceof AppItemViewHolder) {
            // Row type 2 binds an app; the other item type, 3, binds a shortcut.
            if (row.type == 2) {
                AppItemViewHolder appHolder = (AppItemViewHolder) holder;
                CategoryItem section = row.section;
                boolean selectedSection = section.id.equals(sortingSection);
                AppEntry app = row.app;
                // The drag handle shows only when this section is being sorted and isInSortedSet
                // is false; for a non-null key isInSortedSet reduces to canSortSection.
                boolean manualSelection = selectedSection && !isInSortedSet(section, OrderStore.appKey(app.packageName));
                this.iconLoader.bindIcon(appHolder.icon, app);
                appHolder.nameView.setText(app.label);
                String categoryName = this.labelProvider.getAssignedNames(app.packageName);
                appHolder.categoriesView.setText(categoryName);
                // INVISIBLE rather than GONE keeps the line's space when there are no categories;
                // the selectable holder hides the line entirely.
                appHolder.categoriesView.setVisibility(appHolder.selectable ? View.GONE : (categoryName.isEmpty() ? View.INVISIBLE : View.VISIBLE));
                // In automatic mode the star reflects automaticFavoriteIds; otherwise it reflects the favorite
                // store.
                boolean starred = this.automaticMode ? this.automaticFavoriteIds.contains(app.packageName) : this.favoriteStore.favorites.contains(app.packageName);
                bindFavorite(appHolder, starred);
                // The favorite toggle is hidden in automatic mode and while this section is being
                // sorted; in automatic mode its listener is removed as well.
                appHolder.favoriteButton.setVisibility(!selectedSection && !this.automaticMode ? View.VISIBLE : View.GONE);
                appHolder.dragHandle.setVisibility(manualSelection ? View.VISIBLE : View.GONE);
                // While this section is sorted, the row itself ignores taps and long presses, so
                // only the drag handle, when shown, reacts.
                if (selectedSection) {
                    appHolder.favoriteButton.setOnClickListener(null);
                    appHolder.itemView.setOnClickListener(null);
                    appHolder.itemView.setOnLongClickListener(null);
                    appHolder.itemView.setLongClickable(false);
                    if (manualSelection) {
                        appHolder.dragHandle.setOnTouchListener(new ControllerTouchListener(this, appHolder, 0));
                    } else {
                        appHolder.dragHandle.setOnTouchListener(null);
                    }
                } else {
                    appHolder.dragHandle.setOnTouchListener(null);
                    if (this.automaticMode) {
                        appHolder.favoriteButton.setOnClickListener(null);
                    } else {
                        appHolder.favoriteButton.setOnClickListener(new RowClickListener(this, app, appHolder, 1));
                    }
                    appHolder.itemView.setOnClickListener(new RowClickListener(this, section, app));
                    appHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, app, 1));
                    appHolder.itemView.setLongClickable(true);
                }
            } else {
                AppItemViewHolder appHolder = (AppItemViewHolder) holder;
                CategoryItem section = row.section;
                boolean selectedSection = section.id.equals(sortingSection);
                Shortcut shortcut = row.shortcut;
                boolean manualSelection = selectedSection && !isInSortedSet(section, OrderStore.shortcutKey(shortcut.shortcutId));
                // The icon is chosen by type string; any other type, including null, falls through
                // to the action icon.
                if ("website".equals(shortcut.type)) {
                    appHolder.icon.setImageResource(R.drawable.ic_shortcut_web);
                } else if ("web_app".equals(shortcut.type)) {
                    appHolder.icon.setImageResource(R.drawable.ic_shortcut_webapp);
                } else {
                    appHolder.icon.setImageResource(R.drawable.ic_shortcut_action);
                }
                appHolder.nameView.setText(shortcut.label);
                // Shortcuts carry their own category ids, which the label provider joins, while
                // apps look theirs up by package name.
                String categoryName = this.labelProvider.joinNames(shortcut.categories);
                appHolder.categoriesView.setText(categoryName);
                appHolder.categoriesView.setVisibility(appHolder.selectable ? View.GONE : (categoryName.isEmpty() ? View.INVISIBLE : View.VISIBLE));
                // A shortcut's star is its pinned flag in every mode, unlike apps, whose star
                // follows automaticFavoriteIds in automatic mode.
                bindFavorite(appHolder, shortcut.pinned);
                appHolder.favoriteButton.setVisibility(!selectedSection && !this.automaticMode ? View.VISIBLE : View.GONE);
                appHolder.dragHandle.setVisibility(manualSelection ? View.VISIBLE : View.GONE);
                if (selectedSection) {
                    appHolder.favoriteButton.setOnClickListener(null);
                    appHolder.itemView.setOnClickListener(null);
                    if (manualSelection) {
                        appHolder.dragHandle.setOnTouchListener(new ControllerTouchListener(this, appHolder, 1));
                    } else {
                        appHolder.dragHandle.setOnTouchListener(null);
                    }
                } else {
                    appHolder.dragHandle.setOnTouchListener(null);
                    if (this.automaticMode) {
                        appHolder.favoriteButton.setOnClickListener(null);
                    } else {
                        appHolder.favoriteButton.setOnClickListener(new RowClickListener(this, shortcut, appHolder, 3));
                    }
                    appHolder.itemView.setOnClickListener(new RowClickListener(this, section, shortcut, 4));
                }
                // Long press is set here, separately from the click branch, and is off exactly
                // while this section is being sorted.
                if (selectedSection) {
                    appHolder.itemView.setOnLongClickListener(null);
                    appHolder.itemView.setLongClickable(false);
                } else {
                    appHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, shortcut, 0));
                    appHolder.itemView.setLongClickable(true);
                }
            }
            return;
        }
        // Any other holder is the message row: a null section comes only from an empty search
        // result, otherwise the section's own empty message is shown.
        OverviewSectionViewHolder messageHolder = (OverviewSectionViewHolder) holder;
        CategoryItem section = row.section;
        if (section == null) {
            messageHolder.messageView.setText(R.string.apps_search_empty);
        } else {
            messageHolder.messageView.setText(section.emptyMessage);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 4 is the grid section tile, with its direction applied by UiUtils; list
        // headers (type 0) are forced left to right.
        if (viewType == 4) {
            View gridView = inflater.inflate(R.layout.item_overview_grid_section, parent, false);
            UiUtils.applyLayoutDirection(parent.getContext(), gridView);
            return new GridSectionViewHolder(gridView);
        }
        if (viewType == 0) {
            View sectionView = inflater.inflate(R.layout.item_overview_section, parent, false);
            if (sectionView != null)
                sectionView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            return new OverviewSectionHolder(sectionView);
        }
        // Types 2, 3 and 5 share AppItemViewHolder: type 5 gets the grid entry layout and list
        // rows get item_app, and the boolean tells the holder which layout it has.
        if (viewType == 2 || viewType == 3 || viewType == 5) {
            View itemView = inflater.inflate(viewType == 5 ? R.layout.item_overview_grid_entry : R.layout.item_app, parent, false);
            if (viewType == 5) UiUtils.applyLayoutDirection(parent.getContext(), itemView);
            else if (itemView != null)
                itemView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            return new AppItemViewHolder(itemView, viewType == 5);
        }
        // Everything else, in practice row type 1, gets the message layout.
        View messageView = inflater.inflate(R.layout.item_overview_message, parent, false);
        return new OverviewSectionViewHolder(messageView);
    }

    /**
     * Appends one section's item rows to items. Apps and then shortcuts are keyed through
     * OrderStore, the stored order is applied, then the custom ranking. If those steps return [s,
     * a, x] and only s and a have rows here, rows s then a are added and x is skipped.
     */
    public final void addSectionRows(CategoryItem section, List sectionApps, ArrayList sectionShortcuts) {
        ArrayList ids = new ArrayList<>();
        HashMap rows = new HashMap<>();
        for (AppEntry app : (List<AppEntry>) sectionApps) {
            String id = OrderStore.appKey(app.packageName);
            ids.add(id);
            rows.put(id, new OverviewRow(2, section, app, null));
        }
        for (Shortcut shortcut : (List<Shortcut>) sectionShortcuts) {
            String id = OrderStore.shortcutKey(shortcut.shortcutId);
            ids.add(id);
            rows.put(id, new OverviewRow(3, section, null, shortcut));
        }
        ArrayList sorted = sortOrderStore.applyOrder(section.id, ids);
        HashSet manualIds = manualSetFor(section, sorted);
        for (Object id : AppCatalog.applyCustomOrder(sorted, manualIds, itemRanks, itemPositions, extraRanks, this.customSortEnabled)) {
            OverviewRow row = (OverviewRow) rows.get(id);
            if (row != null) {
                items.add(row);
            }
        }
    }

    /**
     * Saves before clearing sortingSection, because saveSortOrder reads it and returns at once
     * when it is null.
     */
    public final void endSorting() {
        if (sortingSection == null) {
            return;
        }
        saveSortOrder();
        sortingSection = null;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * All ids count as manually sortable when the section passes canSortSection, and none do
     * otherwise; a null ids list gives an empty set.
     */
    public final HashSet manualSetFor(CategoryItem section, List ids) {
        if (ids != null && canSortSection(section)) {
            return new HashSet<>(ids);
        }
        return new HashSet<>();
    }

    /**
     * Uses labelProvider.assignments as a map from package name to its set of category ids; apps
     * with no entry are left out.
     */
    public final ArrayList appsInCategory(String categoryId) {
        ArrayList result = new ArrayList<>();
        for (AppEntry app : (List<AppEntry>) apps) {
            Set labels = (Set) ((HashMap) this.labelProvider.assignments).get(app.packageName);
            if (labels != null && labels.contains(categoryId)) {
                result.add(app);
            }
        }
        return result;
    }

    public final ArrayList shortcutsInCategory(String categoryId) {
        ArrayList result = new ArrayList<>();
        for (Shortcut shortcut : (List<Shortcut>) shortcuts) {
            if (shortcut.categories.contains(categoryId)) {
                result.add(shortcut);
            }
        }
        return result;
    }

    /**
     * Collects the order keys for a section's current content. "category:" is 9 characters, so
     * "category:tools" looks up "tools". Any other section id yields an empty list, which
     * rebuildRows skips when saving.
     */
    public final ArrayList sectionIds(CategoryItem section) {
        ArrayList ids = new ArrayList<>();
        if ("favorites".equals(section.id)) {
            for (AppEntry app : (List<AppEntry>) favoriteApps) {
                ids.add(OrderStore.appKey(app.packageName));
            }
            for (Shortcut shortcut : (List<Shortcut>) pinnedShortcuts()) {
                ids.add(OrderStore.shortcutKey(shortcut.shortcutId));
            }
        } else if (section.id.startsWith("category:")) {
            String category = section.id.substring(9);
            for (AppEntry app : (List<AppEntry>) appsInCategory(category)) {
                ids.add(OrderStore.appKey(app.packageName));
            }
            for (Shortcut shortcut : (List<Shortcut>) shortcutsInCategory(category)) {
                ids.add(OrderStore.shortcutKey(shortcut.shortcutId));
            }
        } else if ("shortcuts".equals(section.id)) {
            for (Shortcut shortcut : (List<Shortcut>) shortcuts) {
                ids.add(OrderStore.shortcutKey(shortcut.shortcutId));
            }
        }
        return ids;
    }

    /**
     * In automatic mode, pinning is read from automaticFavoriteIds by shortcut key; otherwise it
     * is read from each shortcut's pinned flag.
     */
    public final ArrayList pinnedShortcuts() {
        ArrayList result = new ArrayList<>();
        if (automaticMode) {
            for (Shortcut shortcut : (List<Shortcut>) shortcuts) {
                String id = OrderStore.shortcutKey(shortcut.shortcutId);
                if (automaticFavoriteIds.contains(id)) {
                    result.add(shortcut);
                }
            }
        } else {
            for (Shortcut shortcut : (List<Shortcut>) shortcuts) {
                if (shortcut.pinned) {
                    result.add(shortcut);
                }
            }
        }
        return result;
    }

    /**
     * Applies the stored order first; when manualSetFor yields nothing (the section is not
     * sortable, or there are no ids), the custom ranking is skipped and the stored order is
     * returned as is.
     */
    public final ArrayList sortSectionItems(CategoryItem section, ArrayList ids) {
        ArrayList sortedIds = this.sortOrderStore.applyOrder(section.id, ids);
        HashSet manualIds = manualSetFor(section, sortedIds);
        if (manualIds.isEmpty()) {
            return sortedIds;
        }
        return AppCatalog.applyCustomOrder(sortedIds, manualIds, itemRanks, itemPositions, extraRanks, customSortEnabled);
    }

    /**
     * Chooses grid rendering, only in expandedMode: with a focused section and no query, that
     * section's item rows; with a query and no focus, every item row; with neither, only headers.
     * Positions outside items give false.
     */
    public final boolean isReorderRow(int position) {
        if (!expandedMode) {
            return false;
        }
        if (position >= 0) {
            if (position < items.size()) {
                OverviewRow row = (OverviewRow) items.get(position);
                if (focusedSection != null) {
                    return searchQuery.isEmpty() && row.isItemRow() && focusedSection.equals(row.section.id);
                }
                if (!searchQuery.isEmpty()) {
                    return row.isItemRow();
                }
                return row.type == 0;
            }
        }
        return false;
    }

    /**
     * True for any non-null key when the section is sortable; the key itself is never looked up.
     */
    public final boolean isInSortedSet(CategoryItem section, String id) {
        if (id == null) {
            return false;
        }
        return !manualSetFor(section, Collections.singletonList(id)).isEmpty();
    }

    /**
     * In automatic mode any non-null section is sortable. Otherwise saving must be enabled and the
     * per-kind flag decides, and unknown section ids return false.
     */
    public final boolean canSortSection(CategoryItem section) {
        if (section != null) {
            if (!automaticMode) {
                if (!saveOrderEnabled) {
                    return false;
                }
                if ("favorites".equals(section.id)) {
                    return favoritesEnabled;
                }
                if ("shortcuts".equals(section.id)) {
                    return shortcutsEnabled;
                }
                if (section.id.startsWith("category:")) {
                    return categoriesEnabled;
                }
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * && binds before ||, so automatic mode alone is enough; otherwise saveOrderEnabled and
     * itemsSortable must both be set.
     */
    public final boolean canMoveItem(CategoryItem section) {
        return section != null && (automaticMode || saveOrderEnabled && itemsSortable);
    }

    public final void rebuildRows() {
        // When saving is on, writes the order sortSectionItems produces for every section that has
        // ids back to OrderStore before the rows are rebuilt.
        if (saveOrderEnabled) {
            for (CategoryItem section : (ArrayList<CategoryItem>) sections) {
                ArrayList ids = sectionIds(section);
                if (ids.isEmpty()) {
                    continue;
                }
                ArrayList sortedIds = sortSectionItems(section, ids);
                sortOrderStore.saveOrder(section.id, sortedIds);
            }
        }
        items.clear();
        // A search lists sections whatever their expanded flag or sort mode, adding a header only
        // where something matches; searchQuery is already lowercase, so only the candidate text is
        // lowercased.
        if (!searchQuery.isEmpty()) {
            for (CategoryItem section : (ArrayList<CategoryItem>) sections) {
                List sectionApps;
                List sectionShortcuts;
                if ("favorites".equals(section.id)) {
                    sectionApps = favoriteApps;
                    sectionShortcuts = pinnedShortcuts();
                } else if (section.id.startsWith("category:")) {
                    String category = section.id.substring(9);
                    sectionApps = appsInCategory(category);
                    sectionShortcuts = shortcutsInCategory(category);
                } else if ("shortcuts".equals(section.id)) {
                    sectionApps = Collections.emptyList();
                    sectionShortcuts = shortcuts;
                } else {
                    sectionApps = Collections.emptyList();
                    sectionShortcuts = Collections.emptyList();
                }
                ArrayList matchingApps = new ArrayList<>();
                for (AppEntry app : (List<AppEntry>) sectionApps) {
                    if (app.lowerLabel.contains(searchQuery) || app.lowerPackageName.contains(searchQuery)) {
                        matchingApps.add(app);
                    }
                }
                ArrayList matchingShortcuts = new ArrayList<>();
                for (Shortcut shortcut : (List<Shortcut>) sectionShortcuts) {
                    if (shortcut.label.toLowerCase(Locale.ROOT).contains(searchQuery)) {
                        matchingShortcuts.add(shortcut);
                    }
                }
                if (!matchingApps.isEmpty() || !matchingShortcuts.isEmpty()) {
                    items.add(new OverviewRow(0, section, null, null));
                    addSectionRows(section, matchingApps, matchingShortcuts);
                }
            }
            // No matches at all gives a single message row with a null section, which binding
            // shows as the empty-search text.
            if (items.isEmpty()) {
                items.add(new OverviewRow(1, null, null, null));
            }
            return;
        }
        // The expanded overview with nothing focused shows section headers only.
        if (expandedMode && focusedSection == null && searchQuery.isEmpty()) {
            for (CategoryItem section : (ArrayList<CategoryItem>) sections) {
                items.add(new OverviewRow(0, section, null, null));
            }
            return;
        }
        for (CategoryItem section : (ArrayList<CategoryItem>) sections) {
            // With a focused section, all other sections are skipped.
            if (focusedSection != null && !focusedSection.equals(section.id)) {
                continue;
            }
            items.add(new OverviewRow(0, section, null, null));
            // Sort mode and collapsed sections keep just their header.
            if (sortMode || !section.expanded) {
                continue;
            }
            if ("favorites".equals(section.id)) {
                ArrayList sectionShortcuts = pinnedShortcuts();
                if (favoriteApps.isEmpty() && sectionShortcuts.isEmpty()) {
                    items.add(new OverviewRow(1, section, null, null));
                } else {
                    addSectionRows(section, favoriteApps, sectionShortcuts);
                }
                continue;
            }
            if (section.id.startsWith("category:")) {
                String category = section.id.substring(9);
                ArrayList sectionApps = appsInCategory(category);
                ArrayList sectionShortcuts = shortcutsInCategory(category);
                if (sectionApps.isEmpty() && sectionShortcuts.isEmpty()) {
                    items.add(new OverviewRow(1, section, null, null));
                } else {
                    addSectionRows(section, sectionApps, sectionShortcuts);
                }
                continue;
            }
            if ("shortcuts".equals(section.id)) {
                if (shortcuts.isEmpty()) {
                    items.add(new OverviewRow(1, section, null, null));
                } else {
                    addSectionRows(section, Collections.emptyList(), shortcuts);
                }
                continue;
            }
            // Section ids not handled above get only the empty-message row.
            items.add(new OverviewRow(1, section, null, null));
        }
    }

    /**
     * Automatic mode matches apps by OrderStore.appKey, while the favorite store matches by plain
     * package name.
     */
    public final void refreshFavorites() {
        boolean favorite;
        favoriteApps.clear();
        for (AppEntry app : (List<AppEntry>) apps) {
            if (automaticMode) {
                favorite = automaticFavoriteIds.contains(OrderStore.appKey(app.packageName));
            } else {
                favorite = favoriteStore.favorites.contains(app.packageName);
            }
            if (favorite) {
                favoriteApps.add(app);
            }
        }
    }

    public final void refreshShortcuts() {
        shortcuts.clear();
        shortcuts.addAll(shortcutRepository.getShortcuts());
    }

    /**
     * Reads the sorting section's item rows in the order they currently sit in items; rebuildRows
     * recreates items from the store, so this must run before it.
     */
    public final void saveSortOrder() {
        if (sortingSection == null) {
            return;
        }
        ArrayList ids = new ArrayList<>();
        for (OverviewRow row : (List<OverviewRow>) items) {
            if (row.isItemRow()) {
                if (sortingSection.equals(row.section.id)) {
                    ids.add(row.type == 2 ? OrderStore.appKey(row.app.packageName) : OrderStore.shortcutKey(row.shortcut.shortcutId));
                }
            }
        }
        sortOrderStore.saveOrder(sortingSection, ids);
    }

    /**
     * Favorites are filtered from the new apps and shortcuts reloaded before the rows are rebuilt
     * and the view is notified.
     */
    public final void setApps(List loadedApps) {
        apps.clear();
        apps.addAll(loadedApps);
        refreshFavorites();
        refreshShortcuts();
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * query must not be null; "  Mail " becomes "mail", which matches the lowercased labels and
     * package names checked in rebuildRows.
     */
    public final void setSearchQuery(String query) {
        searchQuery = query.trim().toLowerCase(Locale.ROOT);
        rebuildRows();
        notifyDataSetChanged();
    }

    public final void applyState(boolean saveOrderModes, boolean saveFavorites,
                                 boolean saveApps, boolean saveCategories,
                                 boolean saveShortcuts, HashMap usageCounts,
                                 HashMap lastUsed, HashMap slotFlags, boolean customSort) {
        // Applying state always leaves automatic mode, and every feature flag is gated by
        // saveOrderModes.
        automaticMode = false;
        automaticFavoriteIds.clear();
        saveOrderEnabled = saveOrderModes;
        favoritesEnabled = saveOrderModes && saveFavorites;
        itemsSortable = saveOrderModes && saveApps;
        categoriesEnabled = saveOrderModes && saveCategories;
        shortcutsEnabled = saveOrderModes && saveShortcuts;
        customSortEnabled = saveOrderModes && customSort;
        // The maps are cleared even when order saving is off, so ranks from an earlier state are
        // not reused.
        itemRanks.clear();
        itemPositions.clear();
        extraRanks.clear();
        if (saveOrderModes) {
            itemRanks.putAll(usageCounts);
            itemPositions.putAll(lastUsed);
            extraRanks.putAll(slotFlags);
        }
        refreshFavorites();
        refreshShortcuts();
        rebuildRows();
        notifyDataSetChanged();
    }
}
