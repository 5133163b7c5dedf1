package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The category tabs of the apps screen: the categories offered.
 */
public final class CategoryTabs {
    public final ArrayList<CategoryItem2> categories = new ArrayList<>();

    public final void setCategories(List<CategoryItem2> list) {
        categories.clear();
        categories.addAll(list);
    }
}
