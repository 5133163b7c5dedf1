/*
 * Holds three values typed as Object: either three Method objects or unmodifiable copies of three
 * maps. The map getters cast the fields, so calling them on an instance built from Methods throws
 * ClassCastException.
 */
package app.ui;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MethodSet
{
  public final Object first;
  public final Object second;
  public final Object third;

  public MethodSet( Method first_, Method second_, Method third_ )
  {
    first = first_;
    second = second_;
    third = third_;
  }

  public MethodSet( HashMap firstMap, HashMap secondMap, HashMap thirdMap )
  {
    // Copies are taken before wrapping, so later changes to the caller's maps do not show here.
    first = Collections.unmodifiableMap( new HashMap<>( firstMap ) );
    second = Collections.unmodifiableMap( new HashMap<>( secondMap ) );
    third = Collections.unmodifiableMap( new HashMap<>( thirdMap ) );
  }

  public final Map getFirst()
  {
    return (Map)this.first;
  }

  public final Map getThird()
  {
    return (Map)this.third;
  }

  public final Map getSecond()
  {
    return (Map)this.second;
  }

  /**
   * Adds up the Integer values of the first and second maps only. For example, first {a=2}, second
   * {b=3} and third {c=5} give 5. A null value throws on unboxing, and large sums wrap around.
   */
  public final int totalCount()
  {
    int total = 0;

    Iterator<Integer> firstCounts = ( (Map)first ).values().iterator();
    while( firstCounts.hasNext() )
    {
      Integer count = firstCounts.next();
      total += count;
    }
    Iterator<Integer> secondCounts = ( (Map)second ).values().iterator();
    while( secondCounts.hasNext() )
    {
      Integer count = secondCounts.next();
      total += count;
    }
    return total;
  }

}
