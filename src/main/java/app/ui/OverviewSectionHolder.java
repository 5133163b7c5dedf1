/*
 * Looks up the views of one overview section row by id once, when the holder is built, so later
 * binding can use the title, the layout, sort and back buttons, the chevron and the drag handle
 * directly.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

public final class OverviewSectionHolder extends RecyclerView.ViewHolder {
  public final TextView title;
  public final ImageButton layoutButton;
  public final ImageButton sortButton;
  public final ImageButton backButton;
  public final ImageView chevron;
  public final ImageView dragHandle;
  public final int minimumHeight;
  public OverviewSectionHolder(View itemView) {
    super(itemView);
    // Records the minimum height the item view had when the holder was created.
    minimumHeight = itemView.getMinimumHeight();
    // findViewById returns null for an id the row's layout lacks.
    title = itemView.findViewById(R.id.overviewSectionTitle);
    layoutButton = itemView.findViewById(R.id.overviewSectionLayout);
    sortButton = itemView.findViewById(R.id.overviewSectionSort);
    backButton = itemView.findViewById(R.id.overviewSectionBack);
    chevron = itemView.findViewById(R.id.overviewSectionChevron);
    dragHandle = itemView.findViewById(R.id.overviewSectionDragHandle);
  }
}
