/*
 * Robolectric tests that drive the find screen, the weather refresh task and the backup manager
 * through the shared application object returned by app(), then check the state they leave behind.
 * find() starts the map screen, opens the find screen and waits for the name data; first() runs
 * one search and reads the top entry of the shared result list. Tests that need network answers
 * start a local HTTP server on a free port and point the app's URL at it. Settings changed here
 * are put back after each test, because they outlive the test's application.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.ToolsJobsTest.app;
import static com.cyratix.superdem.ToolsJobsTest.dialog;
import static com.cyratix.superdem.ToolsJobsTest.message;
import static com.cyratix.superdem.ToolsJobsTest.open;
import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.ToolsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tools jobs rest on: typed coordinates, grids, search history and gates, weather and backup. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

    /** The settings object and the one-dialog flag outlive each test's application: put back what these tests change. */
    @org.junit.After
    public void resetSettings() {
        // Delegates to the other tools test class, so both classes restore the same fields the
        // same way.
        new ToolsJobsTest().resetSettings();
    }

    static FindViewActivity find() throws Exception {
        start();
        FindViewActivity fv = open(FindViewActivity.class, new Intent(app(), FindViewActivity.class));
        // Searches read the local name data, so the helper blocks until the loader flags it as
        // loaded.
        waitFor(() -> app().nameDatabase.dataLoaded);
        // offline (no network here): the network lookups are skipped unless a test turns it off
        app().settings.showLabels = true;
        return fv;
    }

    /** The first result of a search, or null. */
    static SearchResult first(FindViewActivity fv, String query) {
        fv.runSearch(query);
        // The result list lives in shared search state, not in the activity; an empty list gives
        // null so a test can assert that no match came back.
        return app().findSearchState.results.isEmpty() ? null : app().findSearchState.results.get(0);
    }

    @Test
    public void typedCoordinatesInTheirForms() throws Exception {
        FindViewActivity fv = find();
        // Two decimals separated by a comma are read latitude first.
        SearchResult r = first(fv, "35.5, 139.25");
        assertEquals("緯度経度指定", r.name);
        assertEquals(35.5, r.lat, 1e-9);
        assertEquals(139.25, r.lon, 1e-9);

        // Hemisphere letters negate the value: 139°15'36.5" is 139 + 0.25 + 0.0101389 =
        // 139.2601389, and W makes it negative.
        r = first(fv, "35°30'00\"S 139°15'36.5\"W");
        assertEquals(-35.5, r.lat, 1e-9);
        assertEquals(-(139 + 15 / 60.0 + 36.5 / 3600.0), r.lon, 1e-9);

        // A slash works as the separator as well.
        r = first(fv, "35.5/139.25");
        assertEquals(35.5, r.lat, 1e-9);
        assertEquals(139.25, r.lon, 1e-9);

        // A latitude of 95 lies outside -90..90, so no coordinate result may come back, though a
        // name search could still return something else.
        r = first(fv, "95.0, 10.0");
        assertTrue(r == null || !r.name.equals("緯度経度指定"));
    }

    @Test
    public void utmAndMgrsReferencesRoundTrip() throws Exception {
        FindViewActivity fv = find();
        // One place north and one south of the equator, so the band letter and the northing are
        // each tested in both hemispheres.
        double[][] places = {{35.360556, 138.727500}, {-33.856800, 151.215300}};
        for (double[] p : places) {
            // Text produced by the converter is typed back in, so parsing must undo conversion to
            // within 2e-5 degrees, roughly 2 m of latitude.
            FileNames.GridCoordinate utm = FileNames.convertLatLon(p[0], p[1], true, 3);
            String band = utm.letters[0];
            // UTM is typed as zone number and band letter, then easting and northing, separated by
            // spaces.
            SearchResult r = first(fv, utm.zone + band + " " + utm.easting + " " + utm.northing);
            assertEquals("UTM指定", r.name);
            assertEquals(p[0], r.lat, 2e-5);
            assertEquals(p[1], r.lon, 2e-5);

            FileNames.GridCoordinate mgrs = FileNames.convertLatLon(p[0], p[1], true, 4);
            // MGRS is zone, band and two square letters, then easting and northing each padded to
            // five digits; Locale.US keeps the digits ASCII, and the reference doubles as the
            // assertion message.
            String ref = String.format(java.util.Locale.US, "%d%s%s%s %05d %05d", mgrs.zone, mgrs.letters[0], mgrs.letters[1], mgrs.letters[2], mgrs.easting, mgrs.northing);
            r = first(fv, ref);
            assertEquals(ref, "MGRS指定", r.name);
            assertEquals(p[0], r.lat, 2e-5);
            assertEquals(p[1], r.lon, 2e-5);
        }
        // a square letter that does not exist in the zone's column set is no MGRS reference
        SearchResult r = first(fv, "54SZZ 12345 67890");
        assertTrue(r == null || !r.name.equals("MGRS指定"));
    }

    @Test
    public void historyKeepsTheTenLatestQueriesAndReplaysTheNewest() throws Exception {
        FindViewActivity fv = find();
        // Eleven queries, q0 to q10, go in, one more than the ten-entry cap, so q0 is dropped.
        for (int i = 0; i <= 10; i++) fv.runSearch("q" + i);
        // Repeating q5 moves it to the newest end instead of adding a duplicate.
        fv.runSearch("q5");
        ArrayList<String> expected = new ArrayList<>(List.of("q1", "q2", "q3", "q4", "q6", "q7", "q8", "q9", "q10", "q5"));
        assertEquals(expected, app().findSearchState.history);

        fv.closeActivity();
        // History is cleared in memory after closing, so the equality below proves that reopening
        // reloads it from storage.
        app().findSearchState.history.clear();
        FindViewActivity again = open(FindViewActivity.class, new Intent(app(), FindViewActivity.class));
        assertEquals(expected, app().findSearchState.history);
        again.findViewById(R.id.findviewClear).performClick();
        // Once the field is cleared, row 0 is the newest history entry, and selecting it puts that
        // query back into the field.
        again.onResultSelected(0);
        assertEquals("q5", ((android.widget.EditText) again.findViewById(R.id.findviewEdit)).getText().toString());
    }

    @Test
    public void namesServerIsAskedOnlineOnlyAndHistoricModeSkipsLocalNames() throws Exception {
        FindViewActivity fv = find();
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getRawQuery());
            // The body holds a status line, a section header and one comma-separated row; the
            // expected name and address below come from that row's fields.
            byte[] body = "RESULT=OK\nGEOGRAPHICALNAMES\n352138,1384339,剣ヶ峰,1,0,静岡県,けんがみね\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // The %%query placeholder in the template takes the search text.
            app().geoNamesLoader.urlTemplate = "http://127.0.0.1:" + server.getAddress().getPort() + "/names?q=%%query";
            // Turning labels off turns the network lookups on.
            app().settings.showLabels = false;
            fv.runSearch("富士山");
            // Type 13 marks answers from the names server, which arrive asynchronously.
            waitFor(() -> app().findSearchState.results.stream().anyMatch(r -> r.type == 13));
            SearchResult named = app().findSearchState.results.stream().filter(r -> r.type == 13).findFirst().get();
            assertEquals("剣ヶ峰", named.name);
            // The address is built as reading, newline, space, prefecture, then the map-series
            // suffix.
            assertEquals("けんがみね\n 静岡県 (2万5千図地名)", named.address);
            assertEquals(1, asked.size());

            app().settings.showLabels = true;
            fv.runSearch("富士山");
            // Sleeping and then draining the main looper gives any late request time to land, so a
            // count that stays at 1 shows that offline mode never asked the server.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, asked.size());
            assertEquals("富士山", app().findSearchState.results.get(0).name);

            // After the findviewRekishi button, local names are skipped, so an offline search
            // finds nothing.
            fv.findViewById(R.id.findviewRekishi).performClick();
            fv.runSearch("富士山");
            assertTrue(app().findSearchState.results.isEmpty());
        } finally {
            server.stop(0);
            // The server stops in finally, so a failed assertion does not leave its port bound.
            app().settings.showLabels = false;
        }
    }

    @Test
    public void placesGiveOneAnswerBeforeActivation() throws Exception {
        File places = new File(app().getCacheDir(), "places.tsv");
        // All three names start with 富士, so each one matches the query.
        Files.write(places.toPath(), ("p1\t富士見台\t日本 東京都 八王子市\t35.65\t139.30\n"
                + "p2\t富士見町\t日本 長野県 富士見町\t35.91\t138.24\n"
                + "p3\t富士宮\t日本 静岡県 富士宮市\t35.22\t138.62\n").getBytes(StandardCharsets.UTF_8));
        // The property points the places loader at this file; it is cleared in finally so later
        // tests do not read it.
        System.setProperty("places.data.file", places.getAbsolutePath());
        try {
            FindViewActivity fv = find();
            // Precondition: the user is not yet active, which is the state the one-answer rule
            // applies to.
            assertFalse(app().userActivity.isActive());
            app().settings.showLabels = false;
            fv.runSearch("富士");
            waitFor(() -> app().findSearchState.results.stream().anyMatch(r -> r.type == 1));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // Three entries match, but only one type 1 answer is shown; the sleep and the idle let
            // any extra answers arrive first.
            assertEquals(1, app().findSearchState.results.stream().filter(r -> r.type == 1).count());
        } finally {
            System.clearProperty("places.data.file");
        }
    }

    @Test
    public void weatherServiceWithoutDailyForecastIsReportedStopped() throws Exception {
        MapsActivity maps = start();
        List<String> asked = new CopyOnWriteArrayList<>();
        // The server answers every request with an empty JSON object and records each request in
        // asked.
        HttpServer server = ToolsJobsTest.weatherServer("{}", asked);
        try {
            // With the service answering but giving no daily forecast, a dialog should appear once
            // both requests are made.
            new WeatherRefreshTask(maps, maps, false).get();
            waitFor(() -> asked.size() == 2 && dialog() != null);
        } finally {
            server.stop(0);
        }
        // One hourly entry is kept while the daily list stays empty, and this pair leads to the
        // stopped-service message.
        assertEquals(1, app().forecastRepository.hourlyForecasts.size());
        assertEquals(0, app().forecastRepository.dailyForecasts.size());
        assertEquals("天気情報のサービスが停止しているため情報が取得できません。", message(dialog()));
    }

    @Test
    public void backupCarriesTheDataFoldersAndSettingsAndRestoresThem() throws Exception {
        start();
        File dir = app().getFilesDir();
        new File(dir, "Palette").mkdirs();
        new File(dir, "GPSData").mkdirs();
        Files.write(new File(dir, "Palette/mine.pal").toPath(), "pal".getBytes());
        Files.write(new File(dir, "GPSData/track0.dat").toPath(), "trk".getBytes());
        SettingsStore settings = app().settings;
        settings.profileName = "device-1";
        settings.renderMode = 3;
        settings.save();

        // A one-slot array lets the callback write the result; null means it has not been called
        // yet.
        Boolean[] done = {null};
        new BackupManager().backup(ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        // Backing up leaves the live profile name alone.
        assertEquals("device-1", settings.profileName);
        File[] baks = dir.listFiles((d, n) -> n.startsWith("BackupSuperDemAData-") && n.endsWith(".bak"));
        assertEquals(1, baks.length);
        Properties saved = new Properties();
        try (ZipFile zip = new ZipFile(baks[0])) {
            ArrayList<String> names = new ArrayList<>();
            for (ZipEntry e : java.util.Collections.list(zip.entries())) names.add(e.getName());
            assertTrue(names.toString(), names.contains("Palette/mine.pal"));
            assertTrue(names.toString(), names.contains("GPSData/track0.dat"));
            // Settings travel as a properties entry whose keys carry the class name as a prefix.
            saved.load(zip.getInputStream(zip.getEntry("Settings/SettingsStore.properties")));
        }
        // The profile name is blanked in the archive while renderMode is kept, so restoring does
        // not copy the profile name.
        assertEquals("", saved.getProperty("SettingsStore.profileName"));
        assertEquals("3", saved.getProperty("SettingsStore.renderMode"));

        // Both the setting and the file are changed so the checks after restore show that it put
        // back the saved values.
        settings.renderMode = 0;
        settings.save();
        Files.write(new File(dir, "Palette/mine.pal").toPath(), "changed".getBytes());
        done[0] = null;
        new BackupManager().restore(baks[0].getAbsolutePath(), ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        assertEquals("pal", new String(Files.readAllBytes(new File(dir, "Palette/mine.pal").toPath())));
        // Reloading reads the restored properties file back into the live settings object.
        settings.load();
        assertEquals(3, settings.renderMode);
    }

    /** A backup archive cut short (a copy that broke off) restores nothing and says so. */
    @Test
    public void aTruncatedBackupIsNotReportedAsRestored() throws Exception {
        start();
        File dir = app().getFilesDir();
        new File(dir, "Palette").mkdirs();
        Files.write(new File(dir, "Palette/mine.pal").toPath(), "kept".getBytes());
        // Random bytes from a fixed seed barely compress, so the entry stays about 100,000 bytes
        // and the test repeats the same way on each run.
        byte[] data = new byte[100_000];
        new java.util.Random(1).nextBytes(data);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Palette/mine.pal"));
            out.write(data);
        }
        File bak = new File(dir, "BackupSuperDemAData-cut.bak");
        // Keeping only the first half cuts into the entry data and drops the archive's closing
        // directory.
        Files.write(bak.toPath(), java.util.Arrays.copyOf(zip.toByteArray(), zip.size() / 2));

        Boolean[] done = {null};
        new BackupManager().restore(bak.getAbsolutePath(), ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        // A cut archive reports failure, and the existing file keeps its contents.
        assertFalse(done[0]);
        assertEquals("kept", new String(Files.readAllBytes(new File(dir, "Palette/mine.pal").toPath())));
    }
}
