package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The category tabs of the apps screen: the categories offered.
 */
public final class CategoryTabs {
    public final ArrayList<Category> categories = new ArrayList<>();

    /**
     * Replaced in place, so holders of categories see the new contents. Passing categories itself
     * leaves it empty.
     */
    public final void setCategories(List<Category> list) {
        categories.clear();
        categories.addAll(list);
    }
}
