/*
 * Caches the message label of an overview section's item view so the adapter can set its text on
 * each rebind without searching the view tree again.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

public final class OverviewSectionViewHolder extends RecyclerView.ViewHolder {

  public final TextView messageView;

  public OverviewSectionViewHolder(View itemView) {
    super(itemView);
    messageView = (TextView) itemView.findViewById(R.id.overviewSectionMessage);
  }
}
