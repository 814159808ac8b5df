/*
 * Starts the app's server from the stubs/appserver folder, points the app at it, launches
 * MapsActivity from its launcher intent under Robolectric and prints a text summary of the main
 * screen. serveApp() must run before the activity is built, because it sets the HTTPS socket
 * factory and writes the server-info preference that the app's first fetch uses. The test then
 * waits for the map catalogue to arrive, stops the server, and collects the camera, the menu-bar
 * texts, the status bar, the visible widgets, the server's categories and any open dialog into one
 * string printed to standard output. It asserts nothing and only reports.
 */
package com.cyratix.superdem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import appserver.AppServer;
import com.google.android.gms.maps.model.CameraPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: `mvn -B -q test -Dtest=StartApp` starts the stand-in of the app's own server
 * (stubs/appserver), points the app at it, starts the app from its launcher intent in Robolectric,
 * its host here, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = serveApp();
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup().get();
        // Runs the start-up work posted to the main looper before polling begins.
        shadowOf(Looper.getMainLooper()).idle();
        // the server's answer comes back on the main thread
        for (int i = 0; i < 200 && activity.app.userActivity.mapInfoVersion == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped once the catalogue is in or the wait has run out; nothing below
        // uses the network.
        server.stop();

        StringBuilder out = new StringBuilder();
        out.append("SuperDEM main screen (").append(activity.getClass().getSimpleName()).append(")\n");
        // map stays null if the map was not ready by now, so the camera is read only when it
        // exists.
        if (activity.map != null) {
            CameraPosition camera = activity.map.getCameraPosition();
            out.append(String.format("  map: centre %.5f, %.5f  zoom %.1f  map entry %d\n",
                    camera.target.latitude, camera.target.longitude, camera.zoom, activity.app.mapControl.mapId));
        } else {
            out.append("  map: not ready\n");
        }
        out.append("  menu bar: ").append(texts(activity.menuView)).append('\n');
        out.append("  status bar: \"").append(activity.statusBar.getText()).append("\"")
                .append(activity.statusBar.isShown() ? " (shown)" : " (hidden)").append('\n');
        out.append("  widgets shown:");
        View[] widgets = {activity.cross, activity.altView, activity.scaleView, activity.positionInfo, activity.compass,
                activity.zoomUp, activity.zoomDown, activity.desktopGps, activity.desktopTarget, activity.historyButton,
                activity.fullScreenButton, activity.plusButton, activity.mapMux, activity.mapGroup};
        // Only widgets that are visible along with all their ancestors are listed, by class name.
        for (View w : widgets) {
            if (w.isShown()) out.append(' ').append(w.getClass().getSimpleName());
        }
        out.append('\n');
        out.append("  server info: ").append(server.serverInfoUrl()).append(", map catalogue version ")
                .append(activity.app.userActivity.mapInfoVersion).append('\n');
        out.append("  その他 (maps from the server):");
        MapInfoStore catalogue = activity.app.mapControl.mapInfoStore;
        // Categories from index 50 on are printed with their values; with 50 or fewer entries
        // nothing follows the label.
        for (int i = 50; i < catalogue.categories.size(); i++) out.append(" [").append(catalogue.categories.get(i).value).append(']');
        out.append('\n');
        android.app.AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is reported only while it is still showing; the latest one is null if none was
        // ever created.
        if (message != null && message.isShowing()) {
            out.append("  message: \"").append(shadowOf(message).getMessage()).append("\"\n");
        }
        System.out.print(out);
    }

    /**
     * Starts the stand-in of the app's own server, trusts its key for https and stores its address in
     * the preference that fetchServerInfo reads, before the app starts.
     */
    static AppServer serveApp() throws Exception {
        AppServer server = AppServer.start(new java.io.File("stubs/appserver"));
        // Sets the factory for every HttpsURLConnection in this JVM, so the app's requests accept
        // the server's certificate.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UserActivity.serverinfo", server.serverInfoUrl()).commit();
        return server;
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        // trim drops the space left after the last bracketed text.
        return b.toString().trim();
    }

    private static void collect(View view, StringBuilder b) {
        // isShown is false when any ancestor is hidden, so a hidden group skips its whole subtree.
        if (!view.isShown()) return;
        // Any TextView subclass, such as a button, counts; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), b);
        }
    }
}
