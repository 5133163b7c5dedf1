package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

/**
 * Every edit calls activity.checkCategoryName with the category id, field and view. Mode makes no
 * difference in any of the three callbacks.
 */
public final class CategoryNameWatcher implements TextWatcher
{
  public final int mode;
  public final MainActivity activity;
  public final String categoryId;
  public final EditText field;
  public final TextView view;

  public CategoryNameWatcher( MainActivity activity_, String categoryId_, EditText field_, TextView view_, int mode_ )
  {
    mode = mode_;
    activity = activity_;
    categoryId = categoryId_;
    field = field_;
    view = view_;
  }

  @Override
  public final void beforeTextChanged( CharSequence s, int start, int count, int after )
  {
    // Nothing happens before a change; the check waits until the field holds the new text.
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
    // Also empty, so the check runs once per edit.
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
    // Runs after every edit, including setText on the field.
    switch( mode )
    {
      case 0:
      {
        // The edited text is not passed on; only the category id, the field and the view are.
        activity.checkCategoryName( categoryId, field, view );
        break;
      }
      default:
      {
        activity.checkCategoryName( categoryId, field, view );
        break;
      }
    }
  }
}
