package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

/**
 * One statistics card: title, period line, the rows as text and the drag handle of reorder mode.
 */
public final class StatisticsCardHolder extends RecyclerView.ViewHolder
{
  public final TextView title;
  public final TextView subtitle;
  public final TextView body;
  public final View handle;

  /**
   * The lookups run once per holder. The adapter writes all four views on every bind, so each id
   * must exist in item_statistics_card.
   */
  public StatisticsCardHolder( View view )
  {
    super( view );
    title = view.findViewById( R.id.statisticsCardTitle );
    subtitle = view.findViewById( R.id.statisticsCardSubtitle );
    body = view.findViewById( R.id.statisticsCardBody );
    handle = view.findViewById( R.id.statisticsCardHandle );
  }
}
