/*
 * Wraps a list of integer indices; the constructor keeps the passed list itself.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class IndexHolder
{
  ArrayList<Integer> indices;
  
  public IndexHolder(ArrayList<Integer> tempIndices)
  {
    indices = tempIndices;
  }
}
