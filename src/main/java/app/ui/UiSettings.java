/*
 * The activity constructor loads the category list and the app-to-category assignments as JSON
 * from the "categories" SharedPreferences. The query methods read these in memory, and the two
 * save methods write them back with apply. The second constructor puts the three enums into the
 * generic fields as well, so calling any category method on such an instance fails with
 * ClassCastException. Because of this, the generic fields must be cast to the type that matches
 * the constructor used.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import de.dradatec.appstow.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Holds either the stored categories or, through the second constructor, the three UI settings.
@SuppressWarnings( "unchecked" )
public final class UiSettings
{
  /**
   * With the activity constructor these hold the SharedPreferences, an ArrayList of Category and a
   * HashMap from app key to category ids; with the enum constructor they hold the enums.
   */
  public final Object prefs;
  public final Serializable categories;
  public final Serializable assignments;
  public final StartBehavior startBehavior;
  public final ControlSide controlSide;
  public final ThemeMode themeMode;

  public UiSettings( MainActivity activity )
  {
    ArrayList<Category> categoryList = new ArrayList<>();
    categories = categoryList;
    HashMap<String, Set<String>> assignmentMap = new HashMap<>();
    assignments = assignmentMap;
    startBehavior = null;
    controlSide = null;
    themeMode = null;

    SharedPreferences preferences = activity.getSharedPreferences( "categories", Context.MODE_PRIVATE );
    prefs = preferences;
    String rawValue;
    categoryList.clear();
    // A missing key reads as an empty array, so a fresh store yields no categories.
    rawValue = preferences.getString( "category_list", "[]" );
    try
    {
      JSONArray serializedCategories = new JSONArray( rawValue );
      boolean migrated = false;
      for( int i = 0; i < serializedCategories.length(); i++ )
      {
        JSONObject category = serializedCategories.getJSONObject( i );
        String symbol = category.optString( "symbol", "" ).trim();
        // A blank symbol, checked after trimming, is replaced by a default symbol, and the whole
        // list is then saved back once the loop has finished.
        if( symbol.isEmpty() )
        {
          symbol = "\uD83D\uDCC1";
          migrated = true;
        }
        // A missing id or name throws: the categories parsed so far are kept, the rest are dropped
        // and the migration save is skipped.
        String id = category.getString( "id" );
        String name = category.getString( "name" );
        categoryList.add( new Category( id, name, symbol ) );
      }
      if( migrated ) saveCategories();
    }
    catch( JSONException ignored )
    {
    }
    assignmentMap.clear();
    rawValue = preferences.getString( "category_assignments", "{}" );
    try
    {
      JSONObject raw = new JSONObject( rawValue );
      Iterator<String> appKeys = raw.keys();

      while( appKeys.hasNext() )
      {
        String appKey = appKeys.next();
        // Keys whose value is not an array give null here and are skipped.
        JSONArray serializedIds = raw.optJSONArray( appKey );

        if( serializedIds == null ) continue;

        HashSet<String> categoryIds = new HashSet<>();
        for( int index = 0; index < serializedIds.length(); index++ ) categoryIds.add( serializedIds.getString( index ) );

        // Empty id sets are never stored, so a missing key and an empty set look the same to the
        // query methods.
        if( !categoryIds.isEmpty() ) assignmentMap.put( appKey, categoryIds );
      }
    }
    catch( JSONException e )
    {
      // Unlike the category list, any parse error here discards all the assignments read so far.
      assignmentMap.clear();
    }
  }

  public UiSettings( StartBehavior startBehavior, ControlSide controlSide, ThemeMode themeMode )
  {
    // All three values are required; if any is null the constructor throws.
    if( startBehavior == null || controlSide == null || themeMode == null ) throw new IllegalArgumentException( "UI settings are incomplete." );
    prefs = startBehavior;
    categories = controlSide;
    assignments = themeMode;
    this.startBehavior = startBehavior;
    this.controlSide = controlSide;
    this.themeMode = themeMode;
  }

  /**
   * Names follow the order of the category list, not of the set, and ids with no matching category
   * are ignored. For example, with categories Work (id a) and Games (id b) and the assigned ids
   * {b, a}, the result is "Work · Games".
   */
  public String getAssignedNames( String appKey )
  {
    Set<String> assignedIds = ( (HashMap<String, Set<String>>)assignments ).get( appKey );
    if( assignedIds == null || assignedIds.isEmpty() ) return "";
    StringBuilder result = new StringBuilder();

    for( Category category : (ArrayList<Category>)categories )
    {
      if( !assignedIds.contains( category.id ) ) continue;
      if( result.length() > 0 ) result.append( " \u00b7 " );
      result.append( category.name );
    }
    return result.toString();
  }

  public ArrayList<Category> getCategories()
  {
    // The list is copied, but the Category objects in it are the same ones held here.
    return new ArrayList<>( (ArrayList<Category>)categories );
  }

  public String joinNames( HashSet<String> ids )
  {
    if( ids == null || ids.isEmpty() ) return "";
    StringBuilder builder = new StringBuilder();
    for( Category category : (ArrayList<Category>)categories )
    {
      if( !ids.contains( category.id ) ) continue;
      if( builder.length() > 0 ) builder.append( " \u00b7 " );
      builder.append( category.name );
    }
    return builder.toString();
  }

  /**
   * Names are compared ignoring case, and the category whose id equals ignoreId is skipped, so a
   * category's own entry does not count as a duplicate.
   */
  public boolean containsName( String name, String ignoreId )
  {
    for( Category category : (ArrayList<Category>)categories )
    {
      if( ignoreId != null && category.id.equals( ignoreId ) ) continue;
      if( category.name.equalsIgnoreCase( name ) ) return true;
    }
    return false;
  }

  /**
   * Apps with an empty id set are left out of the JSON, and if building it throws, nothing is
   * written.
   */
  public void saveAssignments()
  {
    JSONObject data = new JSONObject();
    try
    {
      for( Map.Entry<String, Set<String>> entry : ( (HashMap<String, Set<String>>)assignments ).entrySet() )
      {
        JSONArray ids = new JSONArray();
        for( String id : entry.getValue() ) ids.put( id );
        if( ids.length() > 0 ) data.put( entry.getKey(), ids );
      }
    }
    catch( JSONException e )
    {
      return;
    }
    ( (SharedPreferences)prefs ).edit().putString( "category_assignments", data.toString() ).apply();
  }

  /**
   * The whole list is rewritten under "category_list"; if a put throws, the array built so far is
   * still stored.
   */
  public void saveCategories()
  {
    JSONArray jsonArray = new JSONArray();

    try
    {
      for( Category category : (ArrayList<Category>)categories )
      {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put( "id", category.id );
        jsonObject.put( "name", category.name );
        jsonObject.put( "symbol", category.symbol );
        jsonArray.put( jsonObject );
      }
    }
    catch( JSONException ignored )
    {
    }

    ( (SharedPreferences)prefs ).edit().putString( "category_list", jsonArray.toString() ).apply();
  }
}
