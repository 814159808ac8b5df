/*
 * Runs a bottom menu bar: a title text and five buttons in slots 0 to 4, inflated into this
 * LinearLayout when it is built from XML. setType records a menu type number and, per type, shows
 * some slots with fixed Japanese labels and hides the rest, while a single click handler reports
 * each tap to the registered RangeChangeListener as the pair (menu type, slot index). The
 * highlighted flag is shared state: setSectionColor sets it and repaints every part in
 * yellow/black or blue/white, and setItemEnabled and setItemsEnabled read it to pick text colours.
 * setListener has to be called before the buttons can be tapped, because the handler calls the
 * listener directly.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


// 下位層メニュを表示
public class MenuBottomBar extends LinearLayout{
    /**
     * Receiver of every button tap through onBarItemClick; it stays null until setListener is
     * called, and only one receiver is held at a time.
     */
    private RangeChangeListener      listener  = null;
    /**
     * Container found inside the inflated layout; setSectionColor paints its background so that it
     * matches the buttons.
     */
    private LinearLayout               menuLayout = null;
    /**
     * Slot buttons 0 to 4; the digit in each name is the index that setItemEnabled and
     * setItemLabel take and the index that a tap on that button reports.
     */
    private Button                     button0 = null;
    private Button                     button1 = null;
    private Button                     button2 = null;
    private Button                     button3 = null;
    private Button                     button4 = null;
    /**
     * Text view for the caption set by setMenuInfoText; setSectionColor recolours it, but setType
     * never changes its text.
     */
    private TextView                   titleView=null;

    /**
     * Index reported for each slot and passed by enableAllItems to setItemEnabled; nothing in this
     * class changes them, so slot n always reports n, and any new value has to stay in 0..4 or
     * setItemEnabled ignores it.
     */
    private int                        index0 = 0;
    private int                        index1 = 1;
    private int                        index2 = 2;
    private int                        index3 = 3;
    private int                        index4 = 4;
    /**
     * Last value given to setType, 0 until then; each tap sends it so the receiver can tell which
     * layout of labels the tapped slot belonged to.
     */
    private int                        menuType = 0;
    /**
     * Palette flag written only by setSectionColor; false picks white/dark-blue item text and true
     * picks black/amber text in setItemEnabled, and setItemsEnabled(true) re-applies it.
     */
    private boolean                    highlighted = false; 

    /**
     * Returns the type stored by the last setType call, including a type that matched no case
     * there.
     */
    public int getMenuType(){
        return this.menuType;
    }
    /**
     * Two-argument form used when the bar is declared in an XML layout; inflating here makes every
     * button and view field non-null before any other method can run.
     */
    public MenuBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    // アイテムの活性・非活性を一括で設定する
    void setItemsEnabled(boolean bEnable){
       this.button0.setEnabled(bEnable);
       this.button1.setEnabled(bEnable);
       this.button2.setEnabled(bEnable);
       this.button3.setEnabled(bEnable);
       this.button4.setEnabled(bEnable);

       // Restoring via setSectionColor replaces any per-slot disabled colours that were set
       // earlier, so a caller that wants some slots to look disabled must call setItemEnabled
       // again afterwards.
       if( bEnable==true ) {
           this.setSectionColor(this.highlighted);
       }
       else {
           this.button0.setTextColor(getResources().getColor(R.color.superAmber3));
           this.button1.setTextColor(getResources().getColor(R.color.superAmber3));
           this.button2.setTextColor(getResources().getColor(R.color.superAmber3));
           this.button3.setTextColor(getResources().getColor(R.color.superAmber3));
           this.button4.setTextColor(getResources().getColor(R.color.superAmber3));
       }
    }
    /**
     * Passing this as the root attaches the layout's children to this bar, and inflate then
     * returns the bar itself, so the findViewById calls below search the bar's own children.
     * Calling it a second time would add a second copy of the children.
     */
    public void inflateLayout(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.menubottombar_layout, this);

        menuLayout = (LinearLayout)view.findViewById(R.id.menuBottomBarLayout);
        // 個々のアイテムに対するリスナを登録
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debug trace of the raw view id in decimal, under the tag "Button".
                Log.d("Button", String.format("%d", v.getId()) );
                switch(v.getId() ) {
                case R.id.menuBottomBarItem0:
                    // Worked example: after setType(3), tapping slot 4 (the map label) calls
                    // onBarItemClick(3, 4), and tapping slot 0 calls onBarItemClick(3, 0).
                    listener.onBarItemClick(menuType, index0);
                    break;

                case R.id.menuBottomBarItem1:
                    listener.onBarItemClick(menuType, index1);
                    break;

                case R.id.menuBottomBarItem2:
                    listener.onBarItemClick(menuType, index2);
                    break;

                case R.id.menuBottomBarItem3:
                    listener.onBarItemClick(menuType, index3);
                    break;

                case R.id.menuBottomBarItem4:
                    listener.onBarItemClick(menuType, index4);
                    break;

                // Views with other ids are ignored; only the five slot buttons get this handler,
                // so this case is not reached from this class.
                default:
                    break;
                }
            }
        };

        // The casts rely on the layout declaring these ids as a Button and a TextView; the handler
        // object already exists but is not attached until the lines after these.
        button0 = (Button)view.findViewById(R.id.menuBottomBarItem0);
        button1 = (Button)view.findViewById(R.id.menuBottomBarItem1);
        button2 = (Button)view.findViewById(R.id.menuBottomBarItem2);
        button3 = (Button)view.findViewById(R.id.menuBottomBarItem3);
        button4 = (Button)view.findViewById(R.id.menuBottomBarItem4);
        titleView= (TextView)view.findViewById(R.id.menuBottomBarTitle);

        // Until these lines run, a tap on a button reaches no handler from this class.
        button0.setOnClickListener(buttonClickListener);
        button1.setOnClickListener(buttonClickListener);
        button2.setOnClickListener(buttonClickListener);
        button3.setOnClickListener(buttonClickListener);
        button4.setOnClickListener(buttonClickListener);
    }

    /**
     * Enables every slot through setItemEnabled, so text colours follow the current palette;
     * visibility is untouched, so a slot hidden by setType stays invisible even though it is now
     * enabled.
     */
    public void enableAllItems(){
        this.setItemEnabled(this.index0, true);
        this.setItemEnabled(this.index1, true);
        this.setItemEnabled(this.index2, true);
        this.setItemEnabled(this.index3, true);
        this.setItemEnabled(this.index4, true);
    }

    /**
     * Sets one slot's enabled state and text colour from a 2×2 table: not highlighted gives white
     * when enabled and dark blue when disabled; highlighted gives black when enabled and amber2
     * when disabled. Backgrounds, label and visibility are left alone, and an index outside 0..4
     * changes nothing.
     */
    public void setItemEnabled(int index, boolean bEnable){
        switch(index) {
        case 0: this.button0.setEnabled(bEnable); 
                // Example: after setSectionColor(false), setItemEnabled(0, false) disables slot 0
                // and paints its text superDarkBlue; after setSectionColor(true), the same call
                // paints it superAmber2.
                if( this.highlighted==false ) {
                    if( bEnable==true ) this.button0.setTextColor(getResources().getColor(R.color.superWhite));
                    else                this.button0.setTextColor(getResources().getColor(R.color.superDarkBlue));
                }
                else {
                    if( bEnable==true ) this.button0.setTextColor(getResources().getColor(R.color.superBlack));
                    else                this.button0.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                break;

        case 1: this.button1.setEnabled(bEnable); 
                if( this.highlighted==false ) {
                    if( bEnable==true ) this.button1.setTextColor(getResources().getColor(R.color.superWhite));
                    else                this.button1.setTextColor(getResources().getColor(R.color.superDarkBlue));
                }
                else {
                    if( bEnable==true ) this.button1.setTextColor(getResources().getColor(R.color.superBlack));
                    else                this.button1.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                break;

        case 2: this.button2.setEnabled(bEnable); 
                if( this.highlighted==false ) {
                    if( bEnable==true ) this.button2.setTextColor(getResources().getColor(R.color.superWhite));
                    else                this.button2.setTextColor(getResources().getColor(R.color.superDarkBlue));
                }
                else {
                    if( bEnable==true ) this.button2.setTextColor(getResources().getColor(R.color.superBlack));
                    else                this.button2.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                break; 

        case 3: this.button3.setEnabled(bEnable); 
                if( this.highlighted==false ) {
                    if( bEnable==true ) this.button3.setTextColor(getResources().getColor(R.color.superWhite));
                    else                this.button3.setTextColor(getResources().getColor(R.color.superDarkBlue));
                }
                else {
                    if( bEnable==true ) this.button3.setTextColor(getResources().getColor(R.color.superBlack));
                    else                this.button3.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                break;

        case 4: this.button4.setEnabled(bEnable); 
                if( this.highlighted==false ) {
                    if( bEnable==true ) this.button4.setTextColor(getResources().getColor(R.color.superWhite));
                    else                this.button4.setTextColor(getResources().getColor(R.color.superDarkBlue));
                }
                else {
                    if( bEnable==true ) this.button4.setTextColor(getResources().getColor(R.color.superBlack));
                    else                this.button4.setTextColor(getResources().getColor(R.color.superAmber2));
                }
                break;

        default: break;
        }
    }
    /**
     * Shows a slot with the given label, or hides it and clears its text. When visibility is false
     * the label argument is ignored. The enabled state is not touched, and an index outside 0..4
     * changes nothing.
     */
    public void setItemLabel(int idx, boolean visibility, String label){
        switch( idx ) {
        case 0: if( visibility == true ) {
                    this.button0.setVisibility(View.VISIBLE);
                    this.button0.setText(label);
                }
                else{
                    // INVISIBLE, unlike GONE, keeps the slot's space in the layout, so the
                    // remaining buttons stay in fixed positions and each slot keeps its index.
                    this.button0.setVisibility(View.INVISIBLE);
                    this.button0.setText("");
                }
                break;

        case 1: if( visibility == true ) {
                    this.button1.setVisibility(View.VISIBLE);
                    this.button1.setText(label);
                }
                else{
                    this.button1.setVisibility(View.INVISIBLE);
                    this.button1.setText("");
                }
                break;

        case 2: if( visibility == true ) {
                    this.button2.setVisibility(View.VISIBLE);
                    this.button2.setText(label);
                }
                else{
                    this.button2.setVisibility(View.INVISIBLE);
                    this.button2.setText("");
                }
                break;

        case 3: if( visibility == true ) {
                    this.button3.setVisibility(View.VISIBLE);
                    this.button3.setText(label);
                }
                else{
                    this.button3.setVisibility(View.INVISIBLE);
                    this.button3.setText("");
                }
                break;

        case 4: if( visibility == true ) {
                    this.button4.setVisibility(View.VISIBLE);
                    this.button4.setText(label);
                }
                else{
                    this.button4.setVisibility(View.INVISIBLE);
                    this.button4.setText("");
                }
                break;

        default: break;
        }
    }
    /**
     * Replaces any earlier receiver; the handler built in inflateLayout reads this field at tap
     * time, so a change takes effect on the next tap.
     */
    void setListener(RangeChangeListener listener){
        this.listener = listener;
    }
    /**
     * Changes only the caption; its colour comes from setSectionColor.
     */
    public void setMenuInfoText(String title){
       this.titleView.setText(title);
    }
    /**
     * Stores the flag first so later setItemEnabled calls use the matching palette, then repaints
     * the container, all five buttons and the title: yellow backgrounds with black text, or blue
     * backgrounds with white item text. Every button's text colour is overwritten, so any disabled
     * look set earlier by setItemEnabled is lost.
     */
    public void setSectionColor(boolean bHighlight){
       this.highlighted = bHighlight;
       if( bHighlight == true ) {
           this.menuLayout.setBackgroundColor( getResources().getColor(R.color.superYellow));

           this.button0.setBackgroundColor( getResources().getColor(R.color.superYellow));
           this.button1.setBackgroundColor( getResources().getColor(R.color.superYellow));
           this.button2.setBackgroundColor( getResources().getColor(R.color.superYellow));
           this.button3.setBackgroundColor( getResources().getColor(R.color.superYellow));
           this.button4.setBackgroundColor( getResources().getColor(R.color.superYellow));
           this.titleView.setBackgroundColor( getResources().getColor(R.color.superYellow));

           this.button0.setTextColor( getResources().getColor(R.color.superBlack));
           this.button1.setTextColor( getResources().getColor(R.color.superBlack));
           this.button2.setTextColor( getResources().getColor(R.color.superBlack));
           this.button3.setTextColor( getResources().getColor(R.color.superBlack));
           this.button4.setTextColor( getResources().getColor(R.color.superBlack));
           this.titleView.setTextColor( getResources().getColor(R.color.superBlack));
       }
       else {
           this.menuLayout.setBackgroundColor( getResources().getColor(R.color.superBlue));

           this.button0.setBackgroundColor( getResources().getColor(R.color.superBlue));
           this.button1.setBackgroundColor( getResources().getColor(R.color.superBlue));
           this.button2.setBackgroundColor( getResources().getColor(R.color.superBlue));
           this.button3.setBackgroundColor( getResources().getColor(R.color.superBlue));
           this.button4.setBackgroundColor( getResources().getColor(R.color.superBlue));
           this.titleView.setBackgroundColor( getResources().getColor(R.color.superBlue));

           this.button0.setTextColor( getResources().getColor(R.color.superWhite));
           this.button1.setTextColor( getResources().getColor(R.color.superWhite));
           this.button2.setTextColor( getResources().getColor(R.color.superWhite));
           this.button3.setTextColor( getResources().getColor(R.color.superWhite));
           this.button4.setTextColor( getResources().getColor(R.color.superWhite));
           // In the blue palette the title uses superAmber3 instead of white, so it stands apart
           // from the item labels.
           this.titleView.setTextColor( getResources().getColor(R.color.superAmber3));
       }
    }
    // メニュー種別に応じて各アイテムの表示とラベルを設定する
    void setType(int type){
        this.menuType = type;
        switch(type) {
        // Types 0 and 1 share this two-item layout: select-all in slot 0 and a selection menu in
        // slot 1.
        case    0: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case    1: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 2 is the only layout with a delete-all, an acquired-list and a start-download item.
        case    2: this.setItemLabel(0, true, "全削除");
                   this.setItemLabel(1, true, "取得済一覧");
                   this.setItemLabel(2, true, "ダウンロード開始");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Slot 3 is hidden while slot 4 is shown; because hidden slots keep their space, the map
        // item stays in the fifth position and reports index 4.
        case    3: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "追 加");
                   this.setItemLabel(2, true, "削 除");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, true, "地 図");
                   break;

        // Only slot 1 is visible, so a tap on the save item arrives as (4, 1) rather than index 0.
        case    4: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, true, "保 存");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Types 5 and 6 hide every slot, leaving only the title; no tap can reach the listener
        // while one of them is active.
        case    5:
        case    6: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case    7: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case    8: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, true, "現在位置を追跡");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Stacked case labels let types that share a layout reuse one block; 9 and 13 get the same
        // select-all layout as type 0.
        case    9:
        case    13: this.setItemLabel(0, true, "全選択");
                    this.setItemLabel(1, true, "選択メニュー");
                    this.setItemLabel(2, false, "");
                    this.setItemLabel(3, false, "");
                    this.setItemLabel(4, false, "");
                   break;

        // Types 10, 12 and 14 hide all five slots, like 5 and 6.
        case   10:
        case   12:
        case   14: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;
         
        case   16: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 17 offers editing in a graph view or on the map, as slots 0 and 1.
        case   17: this.setItemLabel(0, true, "編集（グラフ）");
                   this.setItemLabel(1, true, "編集（地図）");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   18:
        case   19:
        case   20: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   21: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   22: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Types 23 and 11 reuse the exact layout of type 3, including the hidden slot 3.
        case   23:
        case   11: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "追 加");
                   this.setItemLabel(2, true, "削 除");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, true, "地 図");
                   break;

        // Type 15 shows previous and next items, reported as indexes 0 and 1.
        case   15: this.setItemLabel(0, true, "前 へ");
                   this.setItemLabel(1, true, "次 へ");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   24:
        case   31: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   25: this.setItemLabel(0, true, "編集（グラフ）");
                   this.setItemLabel(1, true, "編集（地図）");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   26: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "追 加");
                   this.setItemLabel(2, true, "削 除");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 27 pairs a done item with a confirm and a redo item; type 41 later repeats this
        // layout.
        case   27: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "決 定");
                   this.setItemLabel(2, true, "やり直し");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   28:
        case   29: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Types 30 and 32 differ only in slot 0, which shows or hides the flight cross-section, so
        // a caller toggling between them keeps slots 1 and 2 the same.
        case   30: this.setItemLabel(0, true, "飛行断面図を表示");
                   this.setItemLabel(1, true, "データ保存");
                   this.setItemLabel(2, true, "3D表示");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   32: this.setItemLabel(0, true, "飛行断面図を消す");
                   this.setItemLabel(1, true, "データ保存");
                   this.setItemLabel(2, true, "3D表示");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Case order does not matter in a switch, so type 44 can sit here among lower numbers; it
        // shows a reflect-on-map item in slot 0.
        case   44: this.setItemLabel(0, true, "地図に反映");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   33: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   34: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   35: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, true, "保 存");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 36 offers start-navigation and cancel in slots 0 and 1.
        case   36: this.setItemLabel(0, true, "ナビ開始");
                   this.setItemLabel(1, true, "キャンセル");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 37 uses four slots, with enlarge in slot 3; types 39 and 40 below drop the save
        // item, so send and the enlarge/shrink item move to slots 1 and 2.
        case   37: this.setItemLabel(0, true, "再作成");
                   this.setItemLabel(1, true, "保存");
                   this.setItemLabel(2, true, "送る");
                   this.setItemLabel(3, true, "拡大");
                   this.setItemLabel(4, false, "");
                   break;

        case   38: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   39: this.setItemLabel(0, true, "再作成");
                   this.setItemLabel(1, true, "送る");
                   this.setItemLabel(2, true, "拡大");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   40: this.setItemLabel(0, true, "再作成");
                   this.setItemLabel(1, true, "送る");
                   this.setItemLabel(2, true, "縮小");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   41: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "決 定");
                   this.setItemLabel(2, true, "やり直し");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Slot 2 is passed a label but with visibility false, so setItemLabel discards the text
        // and the slot stays blank and invisible.
        case   43: this.setItemLabel(0, true, "全選択");
                   this.setItemLabel(1, true, "選択メニュー");
                   this.setItemLabel(2, false, "新規作成");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 42 shows a single back item in slot 0.
        case   42: this.setItemLabel(0, true, "もどる");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Types 48 and 49 are the only layouts in this switch that fill all five slots, with a
        // road item inserted at slot 2 and delete moved to slot 3.
        case   48:
        case   49: this.setItemLabel(0, true, "完 了");
                   this.setItemLabel(1, true, "追 加");
                   this.setItemLabel(2, true, "道 路");
                   this.setItemLabel(3, true, "削 除");
                   this.setItemLabel(4, true, "地 図");
                   break;

        // Type 50 offers finish-selection, change-centre and change-paper items in slots 0 to 2.
        case   50: this.setItemLabel(0, true, "選択完了");
                   this.setItemLabel(1, true, "中心変更");
                   this.setItemLabel(2, true, "用紙変更");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   58: this.setItemLabel(0, false, "");
                   this.setItemLabel(1, false, "");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // Type 59 steps to the previous or next shape, reported as indexes 0 and 1.
        case   59: this.setItemLabel(0, true, "前の図形");
                   this.setItemLabel(1, true, "次の図形");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        case   60: this.setItemLabel(0, true, "キャンセル");
                   this.setItemLabel(1, true, "決定");
                   this.setItemLabel(2, false, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;

        // The spaces around the label are kept as given and widen the visible text.
        case   56: this.setItemLabel(0, true, " 確定 ");
                   this.setItemLabel(1, true, "図形種類");
                   this.setItemLabel(2, true, "スタイル変更");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, true, "地図");
                   break; 

        // Type 1001 shows three buttons with empty text; they are still clickable and report
        // (1001, 0..2), and callers can give them text afterwards with setItemLabel.
        case 1001: this.setItemLabel(0, true, "");
                   this.setItemLabel(1, true, "");
                   this.setItemLabel(2, true, "");
                   this.setItemLabel(3, false, "");
                   this.setItemLabel(4, false, "");
                   break;
        }
    }
}
