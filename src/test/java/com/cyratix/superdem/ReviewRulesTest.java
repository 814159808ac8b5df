package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules behind calls the compile pass had pointed at unrelated members. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRulesTest {

    /** The profile view turns the map north up, as the track section view does: its rotate gestures are off. */
    @Test
    public void crossSectionViewTurnsTheMapNorthUp() {
        MapsActivity a = MapJobsTest.start();
        a.app.mapControl.setRotation(90.0);
        SectionPanoramaJobsTest.toolMenu(a, 1, true);
        SectionPanoramaJobsTest.moveTo(a, 35.70, 139.00);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 1);
        SectionPanoramaJobsTest.moveTo(a, 35.70, 139.01);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 1);
        assertEquals(90.0f, a.map.getCameraPosition().bearing, 0.0f);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 0);
        assertEquals(2, a.mapView.getScreenMode());
        assertEquals(0.0f, a.map.getCameraPosition().bearing, 0.0f);
    }
}
