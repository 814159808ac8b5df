/*
 * Orders section indices (IntWrapper.value into app.sectionStore.sections) by the distance from
 * the task's centre to each section's first point. SectionCenterSortTask uses it for its
 * background map-centre sort, and it reads the task's centre and the adapter's sortDescending.
 */
package com.cyratix.superdem;

import java.util.Comparator;

// compare sections by distance of their first point to map center
class SectionCenterComparator implements Comparator<IntWrapper> {
    final SectionCenterSortTask task;
    
    
    SectionCenterComparator(SectionCenterSortTask t) {
        task = t;
        }
    
    
    @Override
    public int compare(IntWrapper a, IntWrapper b) {
        // A section with no points keeps distance 0, so it sorts as if it lay at the centre.
        double ad = 0.0;
        if (task.adapter.app.sectionStore.sections.get(a.value).points.size() != 0) {
            ad = task.adapter.distanceCalculator.distance(task.centerLat, task.centerLon,
                    task.adapter.app.sectionStore.sections.get(a.value).points.get(0).lat, task.adapter.app.sectionStore.sections.get(a.value).points.get(0).lon);
            }
        
        double bd = 0.0;
        if (task.adapter.app.sectionStore.sections.get(b.value).points.size() != 0) {
            bd = task.adapter.distanceCalculator.distance(task.centerLat, task.centerLon,
                    task.adapter.app.sectionStore.sections.get(b.value).points.get(0).lat, task.adapter.app.sectionStore.sections.get(b.value).points.get(0).lon);
            }
        
        // Equal distances return 0. Otherwise, with sortDescending a nearer a returns 1 and goes
        // after b, putting far sections first; without it a farther a returns 1, putting near
        // sections first.
        if (ad == bd) { return 0; }
        
        // true is farthest to closest
        return ((task.adapter.sortDescending) ? !(ad > bd) : !(ad < bd)) ? 1 : -1;
        }
    }
