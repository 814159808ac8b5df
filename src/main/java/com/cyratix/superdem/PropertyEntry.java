/*
 * Holds a name, a value, a list of item strings and an index starting at 0.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class PropertyEntry
{
  String name;
  String value;
  ArrayList<String> items;
  int index;

  public PropertyEntry(String tempName, String tempValue)
  {
    name = tempName;
    value = tempValue;
    items = new ArrayList<String>();
    items.clear();
    index = 0;
  }

  /**
   * Same as the two-argument form, but starts items with the one given item.
   */
  public PropertyEntry(String tempName, String tempValue, String tempItem)
  {
    name = tempName;
    value = tempValue;
    items = new ArrayList<String>();
    items.clear();
    items.add(tempItem);
    index = 0;
  }
}
