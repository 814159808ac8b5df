/*
 * Keeps open menu dialogs in push order. After each push or pop it gives every remaining dialog a
 * window offset: the top one gets 0 and each one below it gets stackOffset, which starts at -1.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

public class DialogStack
{
	ArrayList<MapMenuDialog> dialogs = new ArrayList<MapMenuDialog>();
	int stackOffset = -1;

	public DialogStack()
	{
		dialogs.clear();
	}

	int size()
	{
		return dialogs.size();
	}
	
	void clear()
	{
		dialogs.clear();
	}
	
	void pop()
	{
	   int depth = dialogs.size() - 1;
   	   // Popping an empty stack does nothing.
   	   if (depth >= 0) {
		  dialogs.remove(depth);
   		  int x = 0;
		  int idx;
   		  for (idx = dialogs.size() - 1; idx >= 0; --idx) {
   		  	 // 下のダイアログに表示位置変更通知
   		  	 dialogs.get(idx).setWindowOffset(x);
   		  	 x = stackOffset;
   		  }
   	   }
	}
	
	void push(MapMenuDialog dlg)
	{
		dialogs.add(dlg);
   		int x = 0;
		int idx;
   		for (idx = dialogs.size() - 1; idx >= 0; --idx) {
   			// 下のダイアログに表示位置変更通知
   		  	dialogs.get(idx).setWindowOffset(x);
   		  	x = stackOffset;
   		}
	}

	void dismissAll()
    {
    	// 最後に追加したダイアログから順に消す
    	for (int i = dialogs.size() - 1; i >= 0; --i) {
    		dialogs.get(i).dismiss();
    	}
    	clear();
    }
}
