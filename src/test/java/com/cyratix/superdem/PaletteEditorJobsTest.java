/*
 * Tests of the map's palette editor. They share one MapJobsTest helper and the application,
 * activity and Makie index that each test fills first through editMakie, which resets settings,
 * serves DEM tiles, starts the map and opens the editor on Makie. Edits go through the row buttons
 * and the dialog fragments that answer finds by tag. Effects are checked in the editor's rows, in
 * the stored palettes and in one pixel of a rendered map tile.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.maps.model.Tile;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** On the map: a palette's rows edited in PaletteEditor (its altitude and colour dialogs), 地図に反映, save and discard. */
@RunWith(RobolectricTestRunner.class)
public class PaletteEditorJobsTest {
    /**
     * Resets settings and serves DEM tiles in editMakie; its server is stopped after every test.
     */
    final MapJobsTest server = new MapJobsTest();
    SuperDemApplication app;
    MapsActivity a;
    /**
     * Index of Makie in the palette manager, read in editMakie and used by the discard test to
     * check the in-memory palette.
     */
    int makie;

    @After
    public void stop() {
        server.stopServer();
    }

    /** 標高パレット → 使う on Makie, then 標高パレット → 編集 on it: the map opens its editor. */
    void editMakie() throws Exception {
        server.freshSettings();
        app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        server.serveDem(app);
        a = start();
        // The first pass (使う) makes Makie the map's palette, so the second (編集) opens the editor
        // on the palette being drawn; returnResult hands each list's result back to the map.
        for (String action : new String[] {"使う", "編集"}) {
            menu(a, R.id.menuMapButton, "標高パレット");
            Intent[] sent = new Intent[1];
            PaletteViewActivity p = launched(a, PaletteViewActivity.class, sent);
            makie = app.mapControl.paletteTileProvider.palettes.indexOfPalette("Makie");
            ListView list = p.findViewById(R.id.paletteviewList);
            // rowOf gives Makie's row among the list's items, and the header count is added
            // because getView counts header rows too.
            list.getAdapter().getView(list.getHeaderViewsCount() + rowOf(list, makie), null, list).findViewById(R.id.paletteviewButton).performClick();
            choose(action);
            returnResult(a, p, sent[0]);
        }
        // These checks fix the start the tests build on: row 2 holds altitude 100000 (1000 m,
        // since 1200 typed later becomes 120000) and colour values 120, 90, 20.
        assertEquals(1, a.paletteEditor.getStatus());
        assertEquals("Makie", a.paletteEditor.title);
        assertEquals(Arrays.asList(100000, 120, 90, 20), a.paletteEditor.palette.get(2));
    }

    int pixel(int x) {
        // Always the same zoom-14 tile, sampled at row 10, so before and after values compare the
        // same spot.
        Tile t = app.mapControl.mapTileProvider.getTile(14551, 6453, 14);
        return BitmapFactory.decodeByteArray(t.data, 0, t.data.length).getPixel(x, 10);
    }

    /** Taps a button of palette row 2 (1000 m). */
    void tapRow(int button) {
        tapRow(2, button);
    }

    void tapRow(int row, int button) {
        // The editor's rows live in the list with this id; the row view from the adapter carries
        // the buttons whose click handlers edit the palette.
        ListView list = a.findViewById(R.id.trackSegManagerList);
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        idle();
    }

    /** Types into the open dialog fragment's field and presses OK (or キャンセル). */
    void answer(String tag, int field, String text, boolean ok) {
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Idling here lets the dialog finish showing, so its field exists when it is looked up.
        idle();
        ((EditText) d.findViewById(field)).setText(text);
        d.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Row 2 is moved from 1000 m to 1200 m and coloured red; 地図に反映 recolours the map,
     *  もどる → 保存 stores the rows in Palette/ and the palette list opens again. */
    @Test
    public void editedRowsAreAppliedAndSaved() throws Exception {
        editMakie();
        int before = pixel(150);
        tapRow(R.id.paletteeditviewMenu);
        choose("高さを変更");
        // 1200 m is kept as 120000.
        answer("PaletteAltModify", R.id.palettealtmodify_edit, "1200", true);
        tapRow(R.id.paletteeditviewColor);
        // Setting the g field to 0 turns the third value of row 2 from 90 to 0; the map stays as
        // it was until 地図に反映.
        answer("HSBColorPickerView", R.id.hsbcolorview_edit_g, "0", true);
        assertEquals(Arrays.asList(120000, 120, 0, 20), a.paletteEditor.palette.get(2));
        assertEquals(before, pixel(150));

        // Bottom bar item 0 reads 地図に反映 here and recolours the tile.
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem0).performClick();
        idle();
        int applied = pixel(150);
        assertNotEquals(before, applied);

        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        // The positive button of the leave dialog is 保存.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PaletteViewActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A separate manager loads the palettes from storage, so the check sees what saving wrote,
        // not the editor's copy.
        PaletteManager stored = new PaletteManager();
        stored.application = app;
        stored.loadPalettes();
        assertEquals(10, stored.palettes.size());
        assertEquals(Arrays.asList(120000, 120, 0, 20), stored.palettes.get(stored.indexOfPalette("Makie")).cellPoints.get(2));
        assertEquals("Makie", app.mapControl.paletteTileProvider.getPaletteName());
        assertEquals(applied, pixel(150));
    }

    /** A rotation while a row's colour dialog shows: its OK still colours that row. */
    @Test
    public void colourPickedAfterRotationGoesToItsRow() throws Exception {
        editMakie();
        tapRow(R.id.paletteeditviewColor);
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller");
        // The activity is rebuilt; a is reassigned so answer finds the colour dialog in the new
        // activity's fragment manager.
        screen.recreate();
        idle();
        a = screen.get();
        answer("HSBColorPickerView", R.id.hsbcolorview_edit_g, "0", true);
        // The altitude stays 100000 and only the colour changes, so the dialog's OK still reaches
        // row 2.
        assertEquals(Arrays.asList(100000, 120, 0, 20), a.paletteEditor.palette.get(2));
    }

    /** Cancel in the altitude dialog leaves the row; 破棄 leaves the stored palette and the map's colours. */
    @Test
    public void discardedEditLeavesPalette() throws Exception {
        editMakie();
        int before = pixel(150);
        tapRow(R.id.paletteeditviewUnit);
        choose("高さを変更");
        // 1200 is typed but cancelled, so row 2 keeps 100000 and the editor stays unmodified.
        answer("PaletteAltModify", R.id.palettealtmodify_edit, "1200", false);
        assertEquals(100000, (int) a.paletteEditor.palette.get(2).get(0));
        assertFalse(a.paletteEditor.modified);

        tapRow(R.id.paletteeditviewMenu);
        choose("高さを変更");
        answer("PaletteAltModify", R.id.palettealtmodify_edit, "1200", true);
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem0).performClick();
        idle();
        assertNotEquals(before, pixel(150));
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        // The negative button is 破棄; both the palette list and the map pixel must be back to their
        // earlier values.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        PaletteManager palettes = app.mapControl.paletteTileProvider.palettes;
        assertEquals(10, palettes.palettes.size());
        assertEquals(Arrays.asList(100000, 120, 90, 20), palettes.palettes.get(makie).cellPoints.get(2));
        assertEquals(before, pixel(150));
    }

    /** Two checked rows offer ２点間, which checks the rows between; 高さをずらす moves the checked
     *  rows; 地図に反映 puts rows back in altitude order; an altitude that is no number changes nothing. */
    @Test
    public void selectionMenuAndRowOrder() throws Exception {
        editMakie();
        // Checking rows 1 and 3 makes item 0 read ２点間; pressing it also checks row 2, giving
        // selection 0, 1, 1, 1, 0.
        tapRow(1, R.id.paletteeditviewCheck);
        tapRow(3, R.id.paletteeditviewCheck);
        TextView apply = a.menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        assertEquals("２点間", apply.getText().toString());
        apply.performClick();
        assertEquals(Arrays.asList(0, 1, 1, 1, 0), a.paletteEditor.selection);
        assertEquals("地図に反映", apply.getText().toString());
        // Item 1 opens the menu for the checked rows.
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        choose("高さをずらす");
        answer("PaletteAltModify", R.id.palettealtmodify_edit, "-5", true);
        // -5 m is -500 on each checked row: 0 → -500, 100000 → 99500, 250000 → 249500; row 4 is
        // unchecked and stays 400000.
        assertEquals(Arrays.asList(-500, 99500, 249500, 400000), Arrays.asList(a.paletteEditor.palette.get(1).get(0),
                a.paletteEditor.palette.get(2).get(0), a.paletteEditor.palette.get(3).get(0), a.paletteEditor.palette.get(4).get(0)));

        tapRow(R.id.paletteeditviewMenu);
        choose("高さを変更");
        answer("PaletteAltModify", R.id.palettealtmodify_edit, "3000", true);
        // Row 2 now reads 300000, above row 3 at 249500; applying sorts them, so row 2 takes
        // 249500 with colours 220, 180, 60 and row 3 takes 300000 with 120, 90, 20.
        apply.performClick();
        idle();
        assertEquals(Arrays.asList(249500, 220, 180, 60), a.paletteEditor.palette.get(2));
        assertEquals(Arrays.asList(300000, 120, 90, 20), a.paletteEditor.palette.get(3));

        tapRow(R.id.paletteeditviewMenu);
        choose("高さを変更");
        // A blank altitude shows the toast and leaves row 2 at 249500.
        answer("PaletteAltModify", R.id.palettealtmodify_edit, " ", true);
        assertEquals("数値を入力してください。", ShadowToast.getTextOfLatestToast());
        assertEquals(249500, (int) a.paletteEditor.palette.get(2).get(0));
    }
}
