/*
 * Holds the symbol label, name label and drag-handle image looked up once from a grid section's
 * item view, so a RecyclerView adapter can bind them without repeated findViewById calls.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

public final class GridSectionViewHolder extends RecyclerView.ViewHolder {

  public final TextView symbolView;

  public final TextView nameView;

  public final ImageView dragHandle;

  public GridSectionViewHolder(View itemView) {
    super(itemView);
    symbolView = (TextView) itemView.findViewById(R.id.gridSectionSymbol);
    nameView = (TextView) itemView.findViewById(R.id.gridSectionName);
    dragHandle = (ImageView) itemView.findViewById(R.id.gridSectionDragHandle);
  }
}
