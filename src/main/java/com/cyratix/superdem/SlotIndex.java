package com.cyratix.superdem;

import android.util.SparseIntArray;

/**
 * Maps a file id to a slot for three data types (0, 1, 2) and tracks which slots are in use across
 * all types.
 */
public class SlotIndex {
    private SparseIntArray primarySlots   = new SparseIntArray(); // id → slot 
    private SparseIntArray secondarySlots = new SparseIntArray(); // id → slot
    private SparseIntArray tertiarySlots  = new SparseIntArray(); // id → slot
    /**
     * Shared by all three types. Freeing one type's slots also unmarks a slot that another type
     * uses.
     */
    private SparseIntArray usedSlots = new SparseIntArray();

    /**
     * Unknown data types are ignored and mark no slot. Assigning a fileId again overwrites its
     * slot, and the earlier slot stays marked as used.
     */
    void assign(int fileId, int dataType, int slot)
    {
        switch(dataType)
        {
            case 0: primarySlots.put(fileId, slot); break;
            case 1: secondarySlots.put(fileId, slot); break;
            case 2: tertiarySlots.put(fileId, slot); break;
            default: return; // undefined data types are not managed in slot structure.
        }
        usedSlots.put(slot, 1); // assigned slot is marked as "used" (in use)
    }

    /**
     * Same as assign, under the name the stores use when they create an item.
     */
    void add(int fileId, int dataType, int slot)
    {
        assign(fileId, dataType, slot);
    }

    void clearAll()
    {
        // remove all slot_file associations
        usedSlots.clear();
        primarySlots.clear();
        secondarySlots.clear();
        tertiarySlots.clear();
    }

    /**
     * Unmarks every slot of the type, then drops its mappings. Other data types are left
     * untouched.
     */
    void clearType(int dataType)
    {
        // clear for specified data type of items only
        switch (dataType)
        {
            case 0: 
                for (int i = 0; i < primarySlots.size(); ++i)
                {
                    removeSlot(primarySlots.valueAt(i)); // mark as "unused"
                }
                primarySlots.clear(); 
                break;
            case 1: 
                for (int i = 0; i < secondarySlots.size(); ++i)
                {
                    removeSlot(secondarySlots.valueAt(i));
                }
                secondarySlots.clear(); 
                break;
            case 2: 
                for (int i = 0; i < tertiarySlots.size(); ++i)
                {
                    removeSlot(tertiarySlots.valueAt(i));
                }
                tertiarySlots.clear(); 
                break;
        }
    }

    void removeSlot(int slot)
    {
        // remove only slot association
        usedSlots.delete(slot); // mark as "unused"
    }

    boolean containsType(int fileId, int dataType)
    {
        switch (dataType)
        {
            case 0: return primarySlots.indexOfKey(fileId) >= 0;
            case 1: return secondarySlots.indexOfKey(fileId) >= 0;
            case 2: return tertiarySlots.indexOfKey(fileId) >= 0;
        }
        // undefined data types are not managed
        return false;
    }

    /**
     * Checks the shared used set only; dataType does not affect the result.
     */
    boolean isUsed(int slot, int dataType)
    {
        return usedSlots.indexOfKey(slot) >= 0;
    }

}
