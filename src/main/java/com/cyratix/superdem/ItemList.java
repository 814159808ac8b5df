package com.cyratix.superdem;

import java.util.List;

//
// Container for a list of records and a flag
//
class ItemList {
    List<SectionRecord> items;
    boolean erasing;
    
    
    /**
     * The list is kept by reference, and erasing is stored as given.
     */
    ItemList(List<SectionRecord> list, boolean erasing) {
        items = list;
        this.erasing = erasing;
        }
    }
