/*
 * Holds a named point with visited and important flags, a timestamp, an index and a list of int
 * rows. copy builds an independent duplicate, and toNestedList turns an int matrix into that
 * row-list form.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class GuidePoint
{
    boolean visited;
    String name;
    long timestamp;
    boolean important;
    int index;
    ArrayList<ArrayList<Integer>> cellPoints;

    public GuidePoint(
            boolean _visited, String _name, long _timestamp, boolean _important, int _index,
            ArrayList<ArrayList<Integer>> _cellPoints)
    {
        visited = _visited;
        name = _name;
        timestamp = _timestamp;
        important = _important;
        index = _index;
        cellPoints = _cellPoints;
    }

    public static GuidePoint copy(GuidePoint guidePoint)
    {
        ArrayList<ArrayList<Integer>> _cellPoints = new ArrayList<>();
        // Every row is rebuilt as a new list, so changing the copy's cellPoints leaves the
        // original's lists untouched; the name String is shared.
        for (int i = 0; i < guidePoint.cellPoints.size(); i++)
        {
            ArrayList<Integer> cell = new ArrayList<>();
            for (int j = 0; j < guidePoint.cellPoints.get(i).size(); j++)
            {
                cell.add(guidePoint.cellPoints.get(i).get(j));
            }
            _cellPoints.add(cell);
        }
        return (new GuidePoint(guidePoint.visited,
                guidePoint.name,
                guidePoint.timestamp,
                guidePoint.important,
                guidePoint.index,
                _cellPoints));
    }

    public static ArrayList<ArrayList<Integer>> toNestedList(int[][] cells)
    {
        ArrayList<ArrayList<Integer>> _cellPoints = new ArrayList<>();
        for (int i = 0; i < cells.length; i++)
        {
            ArrayList<Integer> row = new ArrayList<>();
            // Takes exactly the first four ints of each row, so a longer row is truncated and a
            // shorter one throws ArrayIndexOutOfBoundsException.
            for (int j = 0; j < 4; j++)
            {
                row.add(cells[i][j]);
            }
            _cellPoints.add(row);
        }
        return _cellPoints;
    }
}
