/*
 * Shows Category items in one of two layouts: getItemViewType returns 1 while grid is set and 0
 * otherwise, onCreateViewHolder inflates the grid cell or the list row from that type, and
 * onBindViewHolder fills the holder according to its own grid flag. Each bind attaches new
 * CategoryClickListener objects with codes 0, 1 or 2. The whole cell is the click target in the
 * grid, the label is the target in the list, and the action view is always a target.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.UiUtils;
import de.dradatec.appstow.R;

/**
 * Shows Category entries either as grid cells or as one-line list rows, chosen by the grid
 * flag.
 */
public final class CategoryAdapter extends ListAdapter<Category, RecyclerView.ViewHolder>
{
  /**
   * One diff callback, built with the argument 1, is shared by every instance of this adapter.
   */
  public static final AppDiffCallback diffCallback = new AppDiffCallback( 1 );

  /**
   * Not final and read on every getItemViewType call, so rows take the new layout only when
   * RecyclerView asks for their type again.
   */
  public boolean grid;
  public final ActivityHolder callbacks;

  public CategoryAdapter( ActivityHolder callbacks_ )
  {
    super( diffCallback );
    callbacks = callbacks_;
  }

  @Override
  public final void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
  {
    CategoryViewHolder viewHolder = (CategoryViewHolder)holder;
    Category item = getItem( position );
    // The holder's own flag is used rather than the adapter's grid field, so a holder is always
    // filled for the layout it was inflated with.
    boolean isGrid = viewHolder.grid;
    View root = viewHolder.itemView;
    TextView label = viewHolder.labelView;
    if( isGrid )
    {
      viewHolder.symbolView.setText( item.symbol );
      label.setText( item.name );
      // In the grid the click goes to the whole cell, so any label listener is cleared to keep the
      // label from handling the tap itself.
      label.setOnClickListener( null );
      root.setOnClickListener( new CategoryClickListener( this, item, 0 ) );
    }
    else
    {
      Context context = root.getContext();
      // List rows show symbol and name in one text, formatted by the category_list_label string
      // resource.
      label.setText( context.getString( R.string.category_list_label, item.symbol, item.name ) );
      label.setOnClickListener( new CategoryClickListener( this, item, 1 ) );
      // In the list only the label reacts to clicks, so the root listener is cleared.
      root.setOnClickListener( null );
    }
    View.OnClickListener actions = new CategoryClickListener( this, item, 2 );
    viewHolder.actionView.setOnClickListener( actions );
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
  {
    // Type 1 selects the grid cell; any other value selects the list row.
    int layout = viewType == 1 ? R.layout.item_category_grid : R.layout.item_category;
    LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
    View view = inflater.inflate( layout, parent, false );
    // Grid cells take their direction from UiUtils.applyLayoutDirection, while list rows are
    // always forced left-to-right.
    if( viewType == 1 ) UiUtils.applyLayoutDirection( parent.getContext(), view );
    else if( view != null ) view.setLayoutDirection( View.LAYOUT_DIRECTION_LTR );
    return new CategoryViewHolder( view, viewType == 1 );
  }

  @Override
  public final int getItemViewType( int position )
  {
    return grid ? 1 : 0;
  }
}
