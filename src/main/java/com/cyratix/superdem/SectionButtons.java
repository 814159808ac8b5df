/*
 * Shows a row of section action buttons whose layout depends on an integer mode. The constructor
 * inflates the default layout. setMode inflates a new layout, binds its buttons and sets their
 * texts for the chosen mode. bindViews looks up only the buttons that mode's layout has, reapplies
 * the stored visibility flag and wires clicks: append, delete and road report codes 1, 2 and 3
 * with the section type to the listener, while the easy button toggles and saves the shared
 * appendOnStop setting. The enable and visibility setters then adjust whichever buttons are
 * currently bound.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SectionButtons extends LinearLayout{
	/**
	 * Stays null until setListener is called; the append, delete and road click handlers call it
	 * directly, so it must be set before the user can press them.
	 */
	private SectionActionListener listener = null;
	/**
	 * Passed unchanged as the first argument of every listener callback; set through setType.
	 */
	private int sectionType = 0;

	/**
	 * Kept as a field so that bindViews can reapply the last requested visibility after setMode
	 * inflates a new layout.
	 */
	boolean buttonsVisible = true;

	Button appendButton = null;
	Button deleteButton = null;
	Button roadButton = null;
	Button easyButton = null;

	/**
	 * updateEasyButton shows labelOn or labelOff depending on the appendOnStop setting.
	 */
	String labelOn = "\u6307\u3092\u6b62\u3081\u308b\u3068\u8ffd\u52a0\uff1aON";
	String labelOff = "\u6307\u3092\u6b62\u3081\u308b\u3068\u8ffd\u52a0\uff1aOFF";

	private Context context = null;

	/**
	 * Chooses the layout and the bound buttons. Mode 1 adds the easy button, mode 4 adds road and
	 * easy, and modes 5 and 6 use a layout without a delete button. Any other value, including the
	 * starting 0, gets append and delete only.
	 */
	int mode = 0;

	public SectionButtons(Context context, AttributeSet attrs){
		super(context, attrs);
		setup(context);
	}

	void afterMeasure(){

	}

	/**
	 * Tints append, delete and road black when enabled and superAmber3 when disabled. The easy
	 * button only changes its enabled state and keeps the background set by updateEasyButton.
	 */
	void setButtonsEnabled(boolean enabledState){
		appendButton.setEnabled(enabledState);
		if(mode != 5 && mode != 6){
			deleteButton.setEnabled(enabledState);
		}

		if(mode == 4){
			roadButton.setEnabled(enabledState);
			easyButton.setEnabled(enabledState);
		}else if(mode == 1){
			easyButton.setEnabled(enabledState);
		}

		if(enabledState == true){
			appendButton.setTextColor(getResources().getColor(R.color.superBlack));
			if(mode != 5 && mode != 6){
				deleteButton.setTextColor(getResources().getColor(R.color.superBlack));
			}
			if(mode == 4){
				roadButton.setTextColor(getResources().getColor(R.color.superBlack));
			}
		}else{
			appendButton.setTextColor(getResources().getColor(R.color.superAmber3));
			if(mode != 5 && mode != 6){
				deleteButton.setTextColor(getResources().getColor(R.color.superAmber3));
			}
			if(mode == 4){
				roadButton.setTextColor(getResources().getColor(R.color.superAmber3));
			}
		}
	}

	/**
	 * Index 1 is append, 2 is delete and 3 is road, which only applies in mode 4; any other index
	 * is ignored. For example, setButtonEnabled(3, false) in mode 1 changes nothing.
	 */
	void setButtonEnabled(int index, boolean enabledState){
		if(index == 1){
			appendButton.setEnabled(enabledState);
			appendButton.setTextColor(enabledState == true ? getResources().getColor(R.color.superBlack) : getResources().getColor(R.color.superAmber3));
		}else if(index == 2){
			deleteButton.setEnabled(enabledState);
			deleteButton.setTextColor(enabledState == true ? getResources().getColor(R.color.superBlack) : getResources().getColor(R.color.superAmber3));
		}else if(index == 3){
			if(mode == 4){
				roadButton.setEnabled(enabledState);
				roadButton.setTextColor(enabledState == true ? getResources().getColor(R.color.superBlack) : getResources().getColor(R.color.superAmber3));
			}
		}
	}

	void init(Context contextArg){
		// Stored before inflating because inflateLayout builds its LayoutInflater from this
		// context.
		context = contextArg;
		inflateLayout();
		bindViews();
	}

	private View inflated = null;

	void setup(Context context){
		init(context);
	}

	void setMode(int theMode){
		// Assigned first because inflateLayout and bindViews branch on mode. Texts are set after
		// binding, since inflation creates new buttons.
		mode = theMode;
		inflateLayout();
		bindViews();

		switch(theMode){
			case 1:
				appendButton.setText("\u8ffd\u52a0");
				deleteButton.setText("\u524a\u9664");

				updateEasyButton();
				break;
			case 2:
				appendButton.setText("\u6c7a\u5b9a");
				deleteButton.setText("\u3084\u308a\u76f4\u3057");
				break;
			case 3:
				appendButton.setText("\u30a2\u30e9\u30fc\u30e0\u4e00\u6642\u505c\u6b62");
				deleteButton.setText("\u505c\u6b62\u3057\u306a\u3044");
				break;
			case 4:
				appendButton.setText("\u8ffd\u52a0");
				deleteButton.setText("\u524a\u9664");

				updateEasyButton();
				break;
			// Modes 5 and 6 set only the append text because their layout has no delete button.
			case 5:
				appendButton.setText("\u4e2d\u5fc3\u5909\u66f4");
				break;
			case 6:
				appendButton.setText("\u6c7a\u5b9a");
				break;
		}
	}

	/**
	 * Reads the singleton on each call, so the label and background follow the latest value: white
	 * when on, amber when off.
	 */
	void updateEasyButton(){
		easyButton.setText(SettingsStore.getInstance().appendOnStop ? labelOn : labelOff);
		easyButton.setBackground(SettingsStore.getInstance().appendOnStop ? getResources().getDrawable(R.drawable.shape_rounded_corner_white_5dp) : getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
	}

	void inflateLayout(){
		// Clears the old children first, so repeated setMode calls replace the button row instead
		// of adding a second one.
		this.removeAllViews();
		LayoutInflater inflater;
		if(mode == 4){
			inflater = LayoutInflater.from(context);
			inflated = inflater.inflate(R.layout.sectionbuttons_road_easyplot_layout, this);
		}else if(mode == 1){
			inflater = LayoutInflater.from(context);
			inflated = inflater.inflate(R.layout.sectionbuttons_easyplot_layout, this);
		}else if(mode == 5 || mode == 6){
			inflater = LayoutInflater.from(context);
			inflated = inflater.inflate(R.layout.sectionbuttons_pdf_layout, this);
		}else{
			inflater = LayoutInflater.from(context);
			inflated = inflater.inflate(R.layout.sectionbuttons_layout, this);
		}
	}

	void bindViews(){
		if(inflated == null){
			return;
		}
		appendButton = (Button) inflated.findViewById(R.id.sectionbuttonsAppend);
		if(mode != 5 && mode != 6){
			deleteButton = (Button) inflated.findViewById(R.id.sectionbuttonsDelete);
		}
		if(mode == 4){
			roadButton = (Button) inflated.findViewById(R.id.sectionbuttonsRoad);
		}
		if(mode == 1 || mode == 4){
			easyButton = (Button) inflated.findViewById(R.id.sectionbuttonsEasy);
		}

		if(buttonsVisible){
			appendButton.setVisibility(View.VISIBLE);
			if(mode != 5 && mode != 6){
				deleteButton.setVisibility(View.VISIBLE);
			}
			if(mode == 4){
				roadButton.setVisibility(View.VISIBLE);
				easyButton.setVisibility(View.VISIBLE);
			}else if(mode == 1){
				easyButton.setVisibility(View.VISIBLE);
			}
		}else{
			appendButton.setVisibility(View.INVISIBLE);
			if(mode != 5 && mode != 6){
				deleteButton.setVisibility(View.INVISIBLE);
			}
			if(mode == 4){
				roadButton.setVisibility(View.INVISIBLE);
				easyButton.setVisibility(View.INVISIBLE);
			}else if(mode == 1){
				easyButton.setVisibility(View.INVISIBLE);
			}
		}

		// The append button reports action code 1.
		appendButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				listener.onSectionAction(sectionType, 1);
			}
		});

		if(deleteButton != null){
			deleteButton.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					listener.onSectionAction(sectionType, 2);
				}
			});
		}

		if(easyButton != null){
			easyButton.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					// toggle the stored setting, persist it and refresh the label
					SettingsStore settings = SettingsStore.getInstance();
					settings.appendOnStop = !settings.appendOnStop;
					settings.save();
					updateEasyButton();
				}
			});
		}

		if(mode == 4){
			// The road button is only bound in mode 4, where it reports action code 3.
			roadButton.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					listener.onSectionAction(sectionType, 3);
				}
			});
		}
	}

	void setButtonsVisible(boolean visible){
		// The flag is stored even when no button is bound yet, so the next bindViews applies it.
		// INVISIBLE keeps the buttons' space in the row.
		buttonsVisible = visible;

		if(appendButton != null){
			if(visible){
				appendButton.setVisibility(View.VISIBLE);
				if(mode != 5 && mode != 6){
					deleteButton.setVisibility(View.VISIBLE);
				}
				if(mode == 4){
					roadButton.setVisibility(View.VISIBLE);
					easyButton.setVisibility(View.VISIBLE);
				}else if(mode == 1){
					easyButton.setVisibility(View.VISIBLE);
				}
			}else{
				appendButton.setVisibility(View.INVISIBLE);
				if(mode != 5 && mode != 6){
					deleteButton.setVisibility(View.INVISIBLE);
				}
				if(mode == 4){
					roadButton.setVisibility(View.INVISIBLE);
					easyButton.setVisibility(View.INVISIBLE);
				}else if(mode == 1){
					easyButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Calls the afterMeasure hook, whose body is empty, after the normal LinearLayout
		// measurement.
		afterMeasure();
	}

	void setListener(SectionActionListener l){
		listener = l;
	}

	void setType(int type){
		sectionType = type;
	}
}
