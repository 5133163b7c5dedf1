/*
 * On each scroll, stores the first visible grid position under "emoji_position" in the shared
 * bundle and gives the activity a fresh copy of that bundle as emojiPickerState.
 */
package app.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

public final class EmojiScrollListener extends RecyclerView.OnScrollListener
{
  public final MainActivity activity;
  public final GridLayoutManager layoutManager;
  public final Bundle state;

  public EmojiScrollListener( MainActivity activity_, GridLayoutManager layoutManager_, Bundle state_ )
  {
    activity = activity_;
    layoutManager = layoutManager_;
    state = state_;
  }

  @Override
  public final void onScrolled( RecyclerView recyclerView, int dx, int dy )
  {
    final GridLayoutManager finalLayoutManager = layoutManager;
    int position = finalLayoutManager.findFirstVisibleItemPosition();
    // -1 means no item is visible, as happens with an empty list; the previously saved state is
    // then left as it is.
    if( position != -1 )
    {
      final Bundle finalState = state;
      finalState.putInt( "emoji_position", position );
      // The Bundle copy constructor gives the activity a separate bundle, so later puts into state
      // do not change the one already handed over.
      android.os.Bundle savedState = new android.os.Bundle( finalState );
      activity.emojiPickerState = savedState;
    }
  }
}
