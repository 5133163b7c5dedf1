/*
 * RecyclerView adapter for the statistics cards. setCards replaces the ordered card keys and the
 * key-to-text map. Each bind takes the title from the key, shows the shared subtitle and either
 * the card's text or an empty message. The drag handle is shown only while reorder mode is on, and
 * getCardOrder returns a copy of the current order.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The statistics cards, one per key in cards; contents holds each card's rows as text. In reorder mode
 * the handle starts a drag.
 */
public final class StatisticsCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Built from the activity that is passed to the constructor.
   */
  public final ActivityHolder callbacks;
  public final ArrayList<String> cards = new ArrayList<>();
  public final HashMap<String, CharSequence> contents = new HashMap<>();
  /**
   * The period line; every card shows the same subtitle.
   */
  public CharSequence subtitle = "";
  public boolean reorderEnabled;

  public StatisticsCardAdapter( MainActivity activity )
  {
    callbacks = new ActivityHolder( activity );
  }

  /**
   * Any key not listed here, including "unused_apps" and unknown keys, gets the unused-apps title.
   */
  public static int titleFor( String key )
  {
    switch( key )
    {
      case "total":
        return R.string.statistics_card_total;
      case "top_apps":
        return R.string.statistics_card_top_apps;
      case "top_shortcuts":
        return R.string.statistics_card_top_shortcuts;
      case "top_categories":
        return R.string.statistics_card_top_categories;
      case "custom_shortcuts":
        return R.string.statistics_card_custom_shortcuts;
      default:
        return R.string.statistics_card_unused_apps;
    }
  }

  public final void setCards( List<String> order, Map<String, CharSequence> texts )
  {
    cards.clear();
    cards.addAll( order );
    contents.clear();
    contents.putAll( texts );
    // A full refresh, because both the order and the texts may have changed.
    notifyDataSetChanged();
  }

  public final void setReorderEnabled( boolean enabled )
  {
    reorderEnabled = enabled;
    // Rebinding every row shows or hides each card's handle.
    notifyDataSetChanged();
  }

  public final ArrayList<String> getCardOrder()
  {
    return new ArrayList<>( cards );
  }

  @Override
  public final int getItemCount()
  {
    return cards.size();
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
  {
    return new StatisticsCardHolder( LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_statistics_card, parent, false ) );
  }

  @Override
  public final void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position )
  {
    StatisticsCardHolder holder = (StatisticsCardHolder) viewHolder;
    String key = cards.get( position );
    CharSequence text = contents.get( key );
    holder.title.setText( titleFor( key ) );
    holder.subtitle.setText( subtitle );
    // A key without text, or with an empty one (for example the unused-apps card when every app
    // was launched), shows the empty-card message.
    if( text == null || text.length() == 0 )
    {
      holder.body.setText( R.string.statistics_card_empty );
    }
    else
    {
      holder.body.setText( text );
    }
    holder.handle.setVisibility( reorderEnabled ? View.VISIBLE : View.GONE );
    // The touch listener is set on every bind, even while the handle is hidden.
    holder.handle.setOnTouchListener( new ItemTouchListener( this, holder, 1 ) );
  }
}
