/*
 * Lets the user browse the waypoints of one folder, filter them by text and choose a sort order,
 * and returns a chosen waypoint index to the caller as the "selected" extra with RESULT_OK. The
 * current folder lives in adapter.parentId. Folder changes, searches and sort changes write
 * adapter fields and then call refreshList, which rebuilds the adapter's items and repopulates the
 * folder strip. While adapter.sorted is false, menu taps, folder taps and finishing are ignored,
 * and a requested scroll is parked in adapter.pendingScrollPosition. The sort thread is stopped in
 * onDestroy.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SelectorWaypointViewActivity extends androidx.appcompat.app.AppCompatActivity
{

	private ListView listView=null;
	private WaypointAdapter adapter=null;		
	private SettingsStore settings=SettingsStore.getInstance();	
	private SuperDemApplication app=null;
	public MenuBar menuBar=null;
	private MenuBottomBar bottomBar=null;
	private GPSFolderSmallView folderView=null;
	private EditText searchEdit=null;
	private Button clearButton=null;
	private HistoryPopup searchHelper=null;
	/**
	 * True once the user has typed in the search box since the last submit, clear or hide; while
	 * true, focusing the box does not reopen the history dropdown.
	 */
	private boolean textChanged=false;
	/**
	 * Kept across recreation under "toggleSelect" and reset to 0 when a search is submitted with
	 * Enter or from history.
	 */
	private int sortToggle=0;

	/**
	 * Registered as a field initializer so it exists before the activity starts; every picker
	 * result goes through onFolderResult into onFolderPicked.
	 */
	private final androidx.activity.result.ActivityResultLauncher<Intent> folderLauncher=registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),result -> onFolderResult(result));

	/**
	 * requestCode is always 5 here. A picked folder id opens that folder. With no pick (-1), the
	 * current parentId is kept if it is still a key of categoryTable, otherwise the view falls
	 * back to folder 1.
	 */
	private void onFolderPicked(int resultCode,int requestCode,androidx.activity.result.ActivityResult result)
	{
		if (resultCode==RESULT_OK)
		{
			Intent data=result.getData();
			if (data==null) return;
			if (requestCode==5)
			{
				// Filtered indexes belong to the old folder, so the search is dropped before the
				// folder changes.
				clearSearchState();
				int selected=data.getIntExtra("selectedfolder",-1);
				if (selected!=-1) openFolder(selected);
				else
				{
					if (!(app.waypointStore.categoryTable.items.containsKey(adapter.parentId))) {adapter.parentId=1;selectFolder(1);}
					else refreshList();
				}
			}
		}
	}

	private void onFolderResult(androidx.activity.result.ActivityResult result){onFolderPicked(result.getResultCode(),5,result);}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent=null;
		// On recreation only the sort toggle is restored and intent stays null, so the "selected"
		// scroll further down runs only on a fresh start.
		if (savedInstanceState!=null) sortToggle=savedInstanceState.getInt("toggleSelect");
		else intent=getIntent();

		setContentView(R.layout.activity_waypoint);
		app=((SuperDemApplication)this.getApplication());

		//メニューバー先設定
		menuBar=(MenuBar)findViewById(R.id.menubarWaypoint);
		menuBar.setTitle("ポイント選択");
		menuBar.setListener(new MenuBarListener()
		{
			public void onSelectionChanged(int layerId,int selectedId)
			{
				// Items: 0 closes the screen, 1 opens the sort chooser, 2 flips ascending and
				// descending.
				if (!adapter.sorted) return;								
				hideKeyboard();
				if (selectedId==0) finishIfSelectable();
				else if (selectedId==1) showSortChooser();
				else if (selectedId==2) toggleSortOrder();
			}
		});
		
		//メニューバー下設定
		bottomBar=(MenuBottomBar)findViewById(R.id.menubottombarWaypoint);
		TextView tv=null;
		tv=(TextView)bottomBar.findViewById(R.id.menuBottomBarItem0);
		// The first two bottom bar items are hidden; the bar's listener only dismisses the
		// keyboard.
		tv.setVisibility(View.INVISIBLE);			
		tv=(TextView)bottomBar.findViewById(R.id.menuBottomBarItem1);
		tv.setVisibility(View.INVISIBLE);			
		bottomBar.setListener(new RangeChangeListener()
		{
			public void onBarItemClick(int layerId,int selectedId)
			{
				hideKeyboard();
			}
		});

		//フォルダビュー先設定
		folderView=(GPSFolderSmallView)this.findViewById(R.id.waypointviewFolder);
		folderView.app=app;
		
		//ほかの設定
		listView=(ListView)this.findViewById(R.id.waypointviewList);
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);

		// The flag tells the adapter whether it is being rebuilt from saved state.
		adapter=new WaypointAdapter(this,savedInstanceState!=null);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
            }
        });
		
		listView.setAdapter(adapter);
		// Type 2 matches the "type" passed to the folder picker below.
		folderView.populate(adapter.parentId,2);
		folderView.setListener(new ProgressListener()
            {
				@Override
				public void onFolderButtonClick()
				{
					if (!adapter.sorted) return;
					hideKeyboard();
					Intent intent=new Intent(getApplicationContext(), GPSFolderViewActivity.class);
					intent.putExtra("id",1);
					intent.putExtra("idall",21);
					// The picker starts at the current folder; its answer arrives in
					// onFolderPicked.
					intent.putExtra("initfolder",adapter.parentId);
					intent.putExtra("type",2);
					intent.putExtra("selector",true);
					intent.putExtra("enableshow",false);
					folderLauncher.launch(intent);
				}
				@Override
				public void onFolderClick(int folderId)
				{
					if (!adapter.sorted) return;
					hideKeyboard();
					selectFolder(folderId);
				}
			});

		//サーチヘッダ作成
		setupSearchHeader();
		
		//メニュー初期化
		updateMenuLabels();

		// intent is non-null only on a fresh start; -1 means the caller asked for no preselected
		// waypoint.
		if (intent!=null) intent=getIntent();
		int selectedId=-1;
		if (intent!=null) selectedId=intent.getIntExtra("selected",-1);
		if (selectedId!=-1) selectIndex(selectedId);
		

 	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{	
			// Back is routed through finishIfSelectable, and super is not called, so Back does
			// nothing while the adapter is still sorting.
			finishIfSelectable();
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("toggleSelect",sortToggle);
		// The adapter's own settings are saved alongside the toggle.
		adapter.saveSettings();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the adapter's sort thread before the activity goes away.
		adapter.quitSortThread();
		super.onDestroy();
	}


	/**
	 * Builds the search row and adds it as the list's header view, which is why list positions are
	 * offset by getHeaderViewsCount in selectIndex. Enter, a history pick and the clear button all
	 * end with the box unfocused and textChanged false.
	 */
	void setupSearchHeader()
	{
		LayoutInflater inflater=LayoutInflater.from(this);
		RelativeLayout headerLayout=(RelativeLayout)inflater.inflate(R.layout.searchtableheader_layout,null); 
		searchEdit=(EditText)headerLayout.findViewById(R.id.searchheaderEditText);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setHint("名前や備考、よみを検索");
		searchEdit.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
				    	switch (keyCode)
				    	{
				    		case KeyEvent.KEYCODE_ENTER:
								// Only the key-down Enter is handled: it filters with enter=true
								// and records the word in the history.
								filterWaypoints(searchEdit.getText().toString(),true);
								searchHelper.addHistory(searchEdit.getText().toString());
								searchHelper.setDropDownVisible(false);
								searchEdit.clearFocus();
								SelectorWaypointViewActivity.this.textChanged=false;
								return true;
				    	}
					break;
				}
				return false;
			}

		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Typing hides the history dropdown and keeps it from reopening on the next focus.
				textChanged=true;
				searchHelper.setDropDownVisible(false);
			}

		});

		clearButton=(Button)headerLayout.findViewById(R.id.searchheaderClear);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				searchEdit.setText("");
				searchHelper.setDropDownVisible(false);

				// Emptying filteredItems before refreshList drops the text filter from the list.
				adapter.filteredItems.clear();
				refreshList();				
				searchEdit.clearFocus();
				SelectorWaypointViewActivity.this.textChanged=false;
			}
		});
		
		 searchHelper=new HistoryPopup(this,searchEdit,searchEdit,"SelectorWaypointViewActivity");
		 searchHelper.setListener(new FileListener()
		 {
			 public void onFileResult(String word,boolean enter)
			 {
				 filterWaypoints(word,enter);
				 searchHelper.setDropDownVisible(false);
				 searchEdit.clearFocus();
				 SelectorWaypointViewActivity.this.textChanged=false;
			 }
		 });
		
		 searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		 {
			public void onFocusChange(View v,boolean hasFocus)
			{
				if (!hasFocus) return;
				// The history dropdown opens on focus only while no unsubmitted text was typed.
				if (!SelectorWaypointViewActivity.this.textChanged) searchHelper.setDropDownVisible(true);
			}
		});

		listView.addHeaderView(headerLayout);
	}

	/**
	 * An empty word clears the filter. Otherwise each waypoint visible in the current folder is
	 * kept when its name, memo or reading contains the word, ignoring case; the else-if chain adds
	 * an index at most once. For example "peak" matches a name "Mt Peak" and a memo "PEAK 2". It
	 * always returns false.
	 */
	boolean filterWaypoints(String word,boolean enter)	
	{
		if (word.equals(""))
		{
			adapter.filteredItems.clear();				
			refreshList();
			hideKeyboard();	
			return false;
		}
		else
		{
			adapter.filteredItems.clear();

			String lcword=word.toLowerCase();

			for (int i=0;i<app.waypointStore.waypoints.size();i++)
			{
				if (!app.waypointStore.isWaypointVisible(i,adapter.parentId)) continue;
				if (app.waypointStore.waypoints.get(i).name.toLowerCase().contains(lcword)) adapter.filteredItems.add(new IntWrapper(i));
				else if (app.waypointStore.waypoints.get(i).memo.toLowerCase().contains(lcword)) adapter.filteredItems.add(new IntWrapper(i));
				else if (app.waypointStore.waypoints.get(i).reading.toLowerCase().contains(lcword)) adapter.filteredItems.add(new IntWrapper(i));
				
			}

			if (enter) sortToggle=0;
			refreshList();
			hideKeyboard();	

			// The "no data" toast appears only for an Enter or history submit that matched
			// nothing; word is never empty at this point.
			if (enter && !word.equals(""))
			{
				if (adapter.filteredItems.size()==0)
				{
					Toast toast=Toast.makeText(this,"該当するデータはありません",Toast.LENGTH_SHORT);
					// The toast is offset down by the menu bar height so it appears below the bar.
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,menuBar.getHeight());
					toast.show();
				}
			}

			return false;
		}
	}

	void hideKeyboard()
	{
		InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView=getCurrentFocus();
		// With nothing focused, a fresh View stands in to supply the window token.
		if (focusView==null) focusView=new View(this);
		inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),0);
		searchEdit.clearFocus();//？キーボード隠したときにフォーカスもあっていたら消すべき
		searchHelper.setDropDownVisible(false);
		this.textChanged=false;
	}


	void selectAndClose(int id)
	{
		putSelectedResult(id);
		finishIfSelectable();
	}

	/**
	 * Closing is refused while the adapter is still sorting.
	 */
	void finishIfSelectable()
	{
		if (!adapter.sorted) return;
		finish();
	}
	
	void putSelectedResult(int id)
	{
		Intent resultIntent=new Intent();
		resultIntent.putExtra("selected",id);
		setResult(RESULT_OK,resultIntent);
	}

	/**
	 * index is a waypoint index in the store. When sorted, an index visible in the current folder
	 * is scrolled to past the header, e.g. indexOfId 4 with one header gives setSelection(5);
	 * hidden indexes are ignored. Unsorted, the index is parked for the adapter.
	 */
	void selectIndex(int index)
	{
		if (adapter.sorted)
		{
			if (app.waypointStore.isWaypointVisible(index,adapter.parentId))
			{
				listView.setSelection(adapter.indexOfId(index)+listView.getHeaderViewsCount());	
				adapter.selectedId=index;
			}
		}
		else
		{
			adapter.pendingScrollPosition=index;
		}
	}


	/**
	 * Flips the direction, reruns the sort, updates the arrow label and persists the choice.
	 */
	void toggleSortOrder()
	{		
		adapter.sortAscending=!adapter.sortAscending;
		refreshList();
		updateMenuLabels();
		adapter.saveSettings();
	}

	void showSortChooser()
	{
		ChoiceDialog chooser=new ChoiceDialog(this,"並べ替え");
		
		
		ValueProvider ba;
		
		// Each option sets a sort type, re-sorts, relabels the menu and returns true.
		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_TIME;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("時刻",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_NAME;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("名前",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_NOTE;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("備考",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_ICON;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("アイコン",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_HEIGHT;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("標高",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_CURRENT_POSITION;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("現在位置からの距離",ba);

		ba=new ValueProvider<Boolean>()	{public Boolean get(){adapter.sortType=adapter.SORT_BY_CENTER;refreshList();updateMenuLabels();return true;}};
		chooser.addItem("中心からの距離",ba);
	
		
		chooser.showLocked(this);
	}



	/**
	 * Unlike selectFolder, this does not clear the search; onFolderPicked clears it before
	 * calling.
	 */
	void openFolder(int folderId)
	{
		adapter.parentId=folderId;
		refreshList();
		folderView.clearItems();
		folderView.populate(folderId,2);
		adapter.saveSettings();
	}

	void selectFolder(int targetFolderId)
	{
		adapter.parentId=targetFolderId;
		clearSearchState();
		refreshList();
		folderView.clearItems();
		folderView.populate(adapter.parentId,2);
		folderView.invalidate();
		adapter.saveSettings();
	}

	void clearSearchState(){adapter.filteredItems.clear();searchEdit.setText("");this.textChanged=false;}

	/**
	 * Item 1 shows the sort name indexed by sortType; item 2 shows arrowSymbols[0] when ascending,
	 * [1] when descending.
	 */
	void updateMenuLabels() 
	{
		menuBar=(MenuBar)findViewById(R.id.menubarWaypoint);
		TextView tv=null;
		tv=(TextView)menuBar.findViewById(R.id.menuBarItem1);
		tv.setVisibility(View.VISIBLE);
		tv=(TextView)menuBar.findViewById(R.id.menuBarItem1);
		tv.setText(adapter.sortNames[adapter.sortType]);
		tv=(TextView)menuBar.findViewById(R.id.menuBarItem2);
		tv.setVisibility(View.VISIBLE);
		tv.setText(adapter.sortAscending?adapter.arrowSymbols[0]:adapter.arrowSymbols[1]);
	}

	void refreshList()
	{
		adapter.rebuildItems();
		// For the two distance sort types the adapter is not notified here.
		if (adapter.sortType!=adapter.SORT_BY_CURRENT_POSITION && adapter.sortType!=adapter.SORT_BY_CENTER) adapter.notifyDataSetChanged();
		folderView.clearItems();
		folderView.populate(adapter.parentId,2);
		folderView.invalidate();
	}
	
	
}
