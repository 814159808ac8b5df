package com.cyratix.superdem;

import java.util.List;

//
// Container for a list of records and a flag
//
class ItemList {
    List<SectionRecord> items;
    boolean expanded;
    
    
    /**
     * The list is kept by reference, and drop is stored as expanded.
     */
    ItemList(List<SectionRecord> list, boolean drop) {
        items = list;
        expanded = drop;
        }
    }
