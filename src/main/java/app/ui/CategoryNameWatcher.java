package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

/**
 * Every edit calls activity.onInputChanged with the stored query, field and view. Mode makes no
 * difference in any of the three callbacks.
 */
public final class CategoryNameWatcher implements TextWatcher
{
  public final int mode;
  public final MainActivity activity;
  public final String query;
  public final EditText field;
  public final TextView view;

  public CategoryNameWatcher( MainActivity activity_, String query_, EditText field_, TextView view_, int mode_ )
  {
    mode = mode_;
    activity = activity_;
    query = query_;
    field = field_;
    view = view_;
  }

  @Override
  public final void beforeTextChanged( CharSequence s, int start, int count, int after )
  {
    switch( mode )
    {
      case 0:
      {
        break;
      }
      default:
      {
        break;
      }
    }
  }

  @Override
  public final void onTextChanged( CharSequence s, int start, int before, int count )
  {
    switch( mode )
    {
      case 0:
      {
        break;
      }
      default:
      {
        break;
      }
    }
  }

  @Override
  public final void afterTextChanged( Editable editable )
  {
    switch( mode )
    {
      case 0:
      {
        // The edited text is not passed on; only the stored query, the field and the view are.
        final String finalQuery = query;
        final EditText finalField = field;
        final TextView finalResults = view;
        android.widget.TextView resultView = finalResults;
        activity.onInputChanged( finalQuery, finalField, resultView );
        break;
      }
      default:
      {
        final String finalQuery = query;
        final EditText finalField = field;
        final TextView finalResults = view;
        android.widget.TextView resultView = finalResults;
        activity.onInputChanged( finalQuery, finalField, resultView );
        break;
      }
    }
  }
}
