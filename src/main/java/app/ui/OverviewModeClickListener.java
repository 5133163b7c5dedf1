package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// One of the icon buttons in the overview index bar. Tapping it scrolls the grid
// to the target position and highlights its icon while the rest dim.
public final class OverviewModeClickListener implements View.OnClickListener {
  /**
   * All fields are fixed when the listener is built, so each listener always targets one category
   * and one icon.
   */
  public final RecyclerView recyclerView;
  public final GridLayoutManager layoutManager;
  public final EmojiCategory scrollTarget;
  public final LinearLayout container;
  public final TextView selectedView;
  public OverviewModeClickListener(RecyclerView recyclerView, GridLayoutManager layoutManager, EmojiCategory scrollTarget, LinearLayout container, TextView selectedView) {
    this.recyclerView = recyclerView;
    this.layoutManager = layoutManager;
    this.scrollTarget = scrollTarget;
    this.container = container;
    this.selectedView = selectedView;
  }
  @Override public final void onClick(View view) {
    recyclerView.stopScroll();
    // Scrolls so the category's first position sits at the top, with zero offset from the edge.
    layoutManager.scrollToPositionWithOffset(scrollTarget.position, 0);
    // Highlight this icon; dim the others.
    for (var i = 0; i < container.getChildCount(); i++)
      container.getChildAt(i).setAlpha(container.getChildAt(i) == selectedView ? 1f : 0.55f);
  }
}
