/*
 * Lists the points of the track being edited so the user can browse them, and hands a chosen index
 * back to the calling screen as "selected". onCreate loads the points through app.routes into the
 * shared points list, takes the cursor from saved state or from the launching intent, gives both
 * to the adapter, and on a first launch scrolls to and highlights the "selectedIndex" extra.
 * onSaveInstanceState writes the cursor and toggle into the bundle and stores the same points list
 * back through app.routes. The back key and the first menu item both just finish the screen.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectorRoutePointViewActivity extends androidx.appcompat.app.AppCompatActivity {
    private ListView listView = null;
    private SelectorRoutePointAdapter adapter = null;


    private SettingsStore settings = SettingsStore.getInstance();
    private SuperDemApplication app = null;

    private MenuBar menuBar = null;
    private MenuBottomBar bottomBar = null;

    private int toggleSelect = 0;




    /**
     * Cursor index handed to the adapter; -1 when the launching intent carries no "replace_index".
     */
    int replaceIndex = -1;
    /**
     * One list object is filled by loadEditTrack, assigned to the adapter and later passed to
     * saveEditTrack, so the adapter and the save both work on these same points.
     */
    ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();


    /**
     * Only records the result; the screen stays open until finish is called, as selectAndClose
     * does.
     */
    void setSelectionResult(int index) {
        Intent intent = new Intent();
        intent.putExtra("selected", index);
        setResult(RESULT_OK, intent);
    }


    void closeActivity() {
        finish();
    }

    void selectAndClose(int index) {
        setSelectionResult(index);
        closeActivity();
    }




    void scrollToPosition(int position){
        listView.setSelection(position);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //カレントファイルのポイントをロード
        app = (SuperDemApplication)getApplication();
        app.routes.loadEditTrack(points) ;

        Intent intent = null;

        // On recreation both values come from the bundle written in onSaveInstanceState and intent
        // stays null, so the selectedIndex handling below runs only on a first launch.
        if (savedInstanceState != null) {
            toggleSelect = savedInstanceState.getInt("toggleSelect");
            replaceIndex = savedInstanceState.getInt("replace_index");//ラストカーソル

        } else {
            intent = getIntent();
            replaceIndex = intent.getIntExtra("replace_index", -1);//ラストカーソル
        }

        setContentView(R.layout.activity_selectorroutepoint);
        app = (SuperDemApplication) getApplication();



        menuBar = findViewById(R.id.menubarPoint);
        menuBar.setTitle("ルートポイントを選択");
        menuBar.setListener(new MenuBarListener() {
            public void onSelectionChanged(int section, int item) {
                if (item == 0) {
                    closeActivity();
                }
            }
        });


        //BottomBar
        bottomBar = findViewById(R.id.menubottombarPoint);
        bottomBar.setSectionColor(false);
        {
            TextView bmenu1 = bottomBar.findViewById(R.id.menuBottomBarItem0);
            bmenu1.setVisibility(View.INVISIBLE);
            bmenu1 = bottomBar.findViewById(R.id.menuBottomBarItem1);
            bmenu1.setVisibility(View.INVISIBLE);
            bmenu1 = bottomBar.findViewById(R.id.menuBottomBarItem2);
            bmenu1.setText("");
        }
        bottomBar.setListener(new RangeChangeListener() {

                                  @Override
                                  public void onBarItemClick(int section1, int item1) {

                                  }
                              }
        );



        listView = (ListView) findViewById(R.id.pointviewList);


        //FastScrollのつまみを常時表示
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        // The second argument tells the adapter whether the activity is being recreated.
        adapter = new SelectorRoutePointAdapter(this,(savedInstanceState != null) );


        //リストビューアイテムクリック
        AdapterView.OnItemClickListener listener =
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                    }
                };
        listView.setOnItemClickListener(listener);


        adapter.routePoints = points;

        adapter.cursor = replaceIndex;

        listView.setAdapter(adapter);

        // Runs after routePoints is assigned, so it works on the points loaded above.
        adapter.computeDistances();

        if(intent!=null){
            //intentで別のポイントを参照

            int index = intent.getIntExtra("selectedIndex", -1);
            // -1 is the default for a missing extra, so nothing moves; for example selectedIndex
            // 12 scrolls to row 12 and marks it as the highlighted row.
            if(index!=-1){
                scrollToPosition(index);
                adapter.highlightIndex = index;
                listView.setSelection(index);

            }
        }

    }

    /**
     * Back finishes with whatever result has been set and returns false instead of handing the key
     * to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            closeActivity();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", toggleSelect);

        outState.putInt("replace_index", replaceIndex);


        //カレントファイルのポイントを更新
        app.routes.saveEditTrack(points);
    }
}
