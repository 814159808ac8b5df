package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * State of the search screen kept while the app runs: the query, earlier queries, the results
 * with their sort column (1-based, 0 for none; 7 is distance) and direction, and the selected row
 * (-1 for none).
 */
final class FindSearchState {
    String query = "";
    ArrayList<String> history = new ArrayList<String>();
    ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    int sortColumn = 0;
    int sortDir = 0;
    int selected = -1;
}
