/*
 * Robolectric tests of the main screen. launcherIntent resolves the one launcher activity from the
 * manifest, and both tests build MapsActivity from that intent. The first test checks the
 * application class, that the screen and MapControl share one map view, and that the menu and
 * status bar are shown in normal mode. The second opens the route point editor through
 * onScreenResult, recreates the activity, and checks that the new instance shows the editor with
 * the same points. Each test idles the main looper after setup or recreate so posted work runs
 * before the asserts.
 */
package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent starts the main screen under SuperDemApplication with the map, menu and status bar up. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /** The launcher intent of the app, resolved from the manifest. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity in the package may answer MAIN with the LAUNCHER category; zero or
        // several fail the test here.
        assertEquals(1, found.size());
        // The resolved class name becomes the component, so buildActivity gets an explicit intent
        // that matches the manifest entry.
        return main.setClassName(app, found.get(0).activityInfo.name);
    }

    @Test
    public void launcherShowsTheMapScreen() {
        Intent launcher = launcherIntent();
        assertEquals(MapsActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof SuperDemApplication);

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.map);
        // This checks for the same instance, not an equal one: the activity and MapControl must
        // hold one shared map view.
        assertSame(activity.map, activity.app.mapControl.map);
        assertTrue(activity.menuView.isShown());
        assertTrue(activity.statusBar.isShown());
        assertEquals(activity.statusBar.normalMode, activity.statusBar.mode);
    }

    /** A screen recreated (a rotation) while the route point editor is open shows the editor again with its points. */
    @Test
    public void recreatedScreenReopensTheOpenEditor() {
        org.robolectric.android.controller.ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, launcherIntent()).setup();
        MapsActivity maps = screen.get();
        int route = MapGesturesJobsTest.addLine(maps, "Pass", 1, 35.0, 139.002, 35.003, 139.004, 35.006, 139.006);
        // This result, with routepointmanager set and the route's index, is what opens the editor
        // on the first instance before the recreate.
        maps.onScreenResult(new androidx.activity.result.ActivityResult(android.app.Activity.RESULT_OK, new Intent()
                .putExtra("routepointmanager", true).putExtra("index", route).putExtra("returnToRouteView", false)));
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        MapsActivity again = screen.get();
        // recreate must give a new instance, so the editor state checked below comes through
        // recreation and not from the old object.
        assertTrue(again != maps);
        assertEquals(2, again.routePointEditor.getState());
        assertTrue(again.findViewById(R.id.routePointManagerList).isShown());
        // There are three points, one for each latitude and longitude pair passed to addLine.
        assertEquals(3, again.routePointEditor.routePoints.size());
    }
}
