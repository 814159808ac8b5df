/*
 * Lays out the icon chooser as one list whose rows are either title rows or grid rows of up to
 * columns icons: a title, the favourite icons, a second title, then every icon from
 * app.iconProvider. getCount computes the row counts and stores the section boundaries in fields,
 * and getView reads those fields to decide what each position shows. getView therefore depends on
 * getCount having run against the current provider counts. Each icon it shows becomes a text
 * Button or an ImageButton whose view id is the icon id, and a click passes that id to
 * listener.onIconChosen. The SectionIndexer methods map positions to and from a 0–100 scale.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Each adapter position is one whole row of the list, not one icon, so getCount returns rows and
 * getView builds up to columns icon cells per position.
 */
public class IconGridAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Receives onIconChosen with the icon id of any clicked cell; it is set once in the
     * constructor.
     */
    private IconListDialog listener = null;

    private Activity activity = null;
    /**
     * Every count, id, name and bitmap lookup goes through this object's iconProvider. It is cast
     * from the activity's Application, so the activity must belong to a SuperDemApplication or the
     * constructor throws ClassCastException.
     */
    private SuperDemApplication app = null;
    /**
     * Icons per grid row. Both the row arithmetic and the slice of icons a row shows (row index
     * times columns) use it, while getView has view slots for only five cells.
     */
    private int columns = 5;
    /**
     * Number of rows before the first grid row: 0 until getCount first runs, then 1.
     */
    private int titleRows = 0;
    /**
     * getCount alone writes this field and the next two: firstSectionEnd is the last favourites
     * row, secondSectionStart the first all-icons grid row, and secondSectionEnd the last one.
     * With 6 favourites and 12 icons they are 2, 4 and 6.
     */
    private int firstSectionEnd = 0;
    private int secondSectionStart = 0;
    private int secondSectionEnd = 0;

    /**
     * Keeps the activity for inflating rows, for resources and for reaching the application.
     */
    public IconGridAdapter (Activity a, IconListDialog pl) {
        activity = a;
        listener = pl;
        app = (SuperDemApplication) activity.getApplication();
    }

    /**
     * Exposes the column count to callers.
     */
    public int getColumns(){
        return columns;
    }

    /**
     * Returns the value from the latest getCount call, or 0 before any.
     */
    public int getSecondSectionStart(){
        return secondSectionStart;
    }

    @Override
    public int getCount() {
        // getCount refreshes the layout fields as a side effect, so getPositionForSection and
        // getSectionForPosition recompute them each time they call it.
        titleRows = 1;
        int firstSectionRows = 0;
        // With no favourites, the first section still gets the title plus one grid row. getView
        // fills that row with no icons, since its favourites loop stops at once.
        if (app.iconProvider.getFavoriteCount()==0) {
            firstSectionRows = 2;
        }else{
            firstSectionRows = 1;
            // firstSectionRows ends as 1 + ceil(favourites / columns). The loop adds a row for each completed
            // group, and the check below adds one for a trailing partial group. With 5 columns, 1
            // or 5 favourites give 2, and 6 give 3.
            for (int i = 0; i < app.iconProvider.getFavoriteCount(); i++) {
                if (i%columns==columns-1)firstSectionRows++;
            }
            if ((app.iconProvider.getFavoriteCount()-1)%columns!=columns-1)firstSectionRows++;
        }

        // Position of the last favourites row. The title at 0 counts toward firstSectionRows, so
        // these rows run 0..firstSectionRows-1.
        firstSectionEnd = firstSectionRows-1;

        // The +1 reserves the single all-icons title row at position firstSectionRows, so the icon
        // grid starts right after it.
        int totalRows = firstSectionRows+1;
        secondSectionStart = totalRows;
        // Same row counting as for the favourites, but on the total icon count: one row per full
        // group here, plus one more below for a remainder. With 12 icons and 5 columns, the loop
        // adds 2 and the remainder check adds 1, giving 3 rows.
        for (int i = 0; i < app.iconProvider.getIconCount(); i++) {
            if (i%columns==columns-1)totalRows++;
        }
        // With no icons nothing is added, so secondSectionEnd ends one below secondSectionStart
        // and no position falls in the all-icons grid branch.
        if (app.iconProvider.getIconCount()%columns!=0)totalRows++;

        secondSectionEnd = totalRows-1;

        // Example: no favourites and 7 icons give 2 + 1 + 2 = 5 rows. Positions 0 and 2 are
        // titles, 1 is an empty favourites row, and 3 and 4 are icon rows.
        return totalRows;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers identify rows by position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just the positions.
        return position;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section indexes act as percentages rather than labelled groups: sectionIndex 0..100 maps
        // linearly onto positions 0..count-1.
        int position = getCount();
        if (position == 0)return sectionIndex;

        // Larger indexes are clamped, so the result never goes past the last row.
        if (sectionIndex > 100)sectionIndex = 100;

        if (sectionIndex > 0) {
            // Integer arithmetic floors the result. With 21 rows and section 50: 20 * 50 / 100 =
            // 10.
            position = (position - 1) * sectionIndex / 100;
            if (position < 0) position = 0;
        } else {
            position = 0;
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Inverse of getPositionForSection on the same 0–100 scale.
        int cnt = getCount();
        if (cnt == 0)return position;
        // This also floors, so a round trip can drift. With 21 rows, position 10 gives 1000 / 21 =
        // 47, and section 47 maps back to 20 * 47 / 100 = 9.
        int sectionIndex = position * 100 / cnt;
        // Only positions past the row count can go above 100 here. With 21 rows, position 22 gives
        // 104, which is clamped to 100.
        if (sectionIndex > 100) sectionIndex = 100;
        return sectionIndex;
    }

    @Override
    public Object[] getSections() {
        // The array is returned as is; getPositionForSection reads the index a scroller passes
        // back as a percentage of the list.
        return SectionLabels.sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch below inflates a fresh row and ignores convertView. So convertView comes
        // back only when the position matches no branch, and title text or icon cells never carry
        // over from a recycled row.
        View rowView = convertView;

        Button btn = null;

        // Branch order matters: the two title checks come before the grid checks, and all the
        // boundaries come from the last getCount call. Position 0 is the favourites title.
        if (position < titleRows) {
            rowView = activity.getLayoutInflater().inflate(R.layout.iconlistrow_title_layout, null);
            TextView tv = (TextView) rowView.findViewById(R.id.iconlistrow_title);
            tv.setText("よく使うアイコン");
        }else if (position > firstSectionEnd && position < secondSectionStart) {
            // Exactly one position lies between the sections, firstSectionRows, and it holds the all-icons
            // title.
            rowView = activity.getLayoutInflater().inflate(R.layout.iconlistrow_title_layout, null);
            TextView tv = (TextView) rowView.findViewById(R.id.iconlistrow_title);
            tv.setText("アイコン一覧");
        }else if (position >= titleRows && position <= firstSectionEnd) {
            rowView = activity.getLayoutInflater().inflate(R.layout.iconlistrow2_layout, null);

            // Index of the first favourite shown in this row: row 1 starts at favourite 0, row 2
            // at favourite 5.
            int gridPosition = (position - titleRows) * columns;
            // n selects the cell slot. gridPosition advances by one per filled cell inside each
            // case, so slot n shows favourite (row start + n).
            for (int n = 0; n < columns; n++) {
                // Stops at the end of the favourites and leaves the remaining slots of the last
                // row unfilled. With 7 favourites, row 2 fills slots 0 and 1 only.
                if (gridPosition >= app.iconProvider.getFavoriteCount())break;
                // The cases cover n from 0 to 4, one per pair of ImageButton and Button ids in the
                // row layout. Each case repeats the same steps on its own pair of views.
                switch (n) {
                    case 0:
                        ImageButton iconbtn0 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage0);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton0);
                        // Favourites are read from favoriteIcons in order, but only their icon id
                        // is used here.
                        int iconid0 = app.iconProvider.favoriteIcons.get(gridPosition).iconId;
                        // Ids from 2000001 up are drawn as a text Button labelled with the icon
                        // name. Ids from 900000 to 2000000 are drawn as an ImageButton with the
                        // icon bitmap. A lower id leaves the slot unset.
                        if (iconid0>=2000001) {
                            // getIconName takes an index into the full icon list, as in the
                            // all-icons section, so the favourite's id is first turned into that
                            // index with indexOfIcon.
                            String text = app.iconProvider.getIconName(app.iconProvider.indexOfIcon(iconid0));
                            // On a null name the button keeps the layout's text.
                            if (text!=null)btn.setText(text);
                            // The view id carries the icon id to the click handler below, which
                            // reads it back with v.getId(); the handler keeps no other reference
                            // to this cell.
                            btn.setId(iconid0);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid0>=900000) {
                            // The bitmap is wrapped in a BitmapDrawable built with the activity's
                            // resources, which set its target density, and used as the button
                            // background.
                            iconbtn0.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid0)));
                            iconbtn0.setId(iconid0);
                            iconbtn0.setVisibility(View.VISIBLE);
                            iconbtn0.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        // Moves to the next favourite for the next slot; without this step every
                        // slot would show the same icon.
                        gridPosition++;
                        break;
                    case 1:
                        ImageButton iconbtn1 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage1);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton1);
                        int iconid1 = app.iconProvider.favoriteIcons.get(gridPosition).iconId;
                        if (iconid1>=2000001) {
                            String text = app.iconProvider.getIconName(app.iconProvider.indexOfIcon(iconid1));
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid1);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid1>=900000) {
                            iconbtn1.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid1)));
                            iconbtn1.setId(iconid1);
                            iconbtn1.setVisibility(View.VISIBLE);
                            iconbtn1.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 2:
                        ImageButton iconbtn2 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage2);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton2);
                        int iconid2 = app.iconProvider.favoriteIcons.get(gridPosition).iconId;
                        if (iconid2>=2000001) {
                            String text = app.iconProvider.getIconName(app.iconProvider.indexOfIcon(iconid2));
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid2);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid2>=900000) {
                            iconbtn2.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid2)));
                            iconbtn2.setId(iconid2);
                            iconbtn2.setVisibility(View.VISIBLE);
                            iconbtn2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 3:
                        ImageButton iconbtn3 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage3);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton3);
                        int iconid3 = app.iconProvider.favoriteIcons.get(gridPosition).iconId;
                        if (iconid3>=2000001) {
                            String text = app.iconProvider.getIconName(app.iconProvider.indexOfIcon(iconid3));
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid3);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid3>=900000) {
                            iconbtn3.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid3)));
                            iconbtn3.setId(iconid3);
                            iconbtn3.setVisibility(View.VISIBLE);
                            iconbtn3.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 4:
                        ImageButton iconbtn4 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage4);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton4);
                        int iconid4 = app.iconProvider.favoriteIcons.get(gridPosition).iconId;
                        if (iconid4>=2000001) {
                            String text = app.iconProvider.getIconName(app.iconProvider.indexOfIcon(iconid4));
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid4);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid4>=900000) {
                            iconbtn4.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid4)));
                            iconbtn4.setId(iconid4);
                            iconbtn4.setVisibility(View.VISIBLE);
                            iconbtn4.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                }
            }
        }else if (position >= secondSectionStart && position <= secondSectionEnd) {
            // All-icons grid rows run from secondSectionStart to secondSectionEnd inclusive.
            rowView = activity.getLayoutInflater().inflate(R.layout.iconlistrow2_layout, null);
            // Index into the full icon list: with secondSectionStart at 3, row 4 starts at icon 5.
            int gridPosition = (position - secondSectionStart) * columns;
            for (int n = 0; n < columns; n++) {
                // Same early stop, on the icon count: 12 icons leave slots 2 to 4 of the third
                // icon row unfilled.
                if (gridPosition >= app.iconProvider.getIconCount())break;
                switch (n) {
                    case 0:
                        ImageButton iconbtn0 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage0);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton0);
                        // Here gridPosition is already an index into the full list, so the id and
                        // the name are looked up by index directly, without indexOfIcon.
                        int iconid0 = app.iconProvider.getIconId(gridPosition);
                        if (iconid0>=2000001) {
                            String text = app.iconProvider.getIconName(gridPosition);
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid0);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid0>=900000) {
                            // Same id ranges and click routing through the view id as in the
                            // favourites grid.
                            iconbtn0.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid0)));
                            iconbtn0.setId(iconid0);
                            iconbtn0.setVisibility(View.VISIBLE);
                            iconbtn0.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 1:
                        ImageButton iconbtn1 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage1);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton1);
                        int iconid1 = app.iconProvider.getIconId(gridPosition);
                        if (iconid1>=2000001) {
                            String text = app.iconProvider.getIconName(gridPosition);
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid1);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid1>=900000) {
                            iconbtn1.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid1)));
                            iconbtn1.setId(iconid1);
                            iconbtn1.setVisibility(View.VISIBLE);
                            iconbtn1.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 2:
                        ImageButton iconbtn2 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage2);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton2);
                        int iconid2 = app.iconProvider.getIconId(gridPosition);
                        if (iconid2>=2000001) {
                            String text = app.iconProvider.getIconName(gridPosition);
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid2);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid2>=900000) {
                            iconbtn2.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid2)));
                            iconbtn2.setId(iconid2);
                            iconbtn2.setVisibility(View.VISIBLE);
                            iconbtn2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 3:
                        ImageButton iconbtn3 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage3);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton3);
                        int iconid3 = app.iconProvider.getIconId(gridPosition);
                        if (iconid3>=2000001) {
                            String text = app.iconProvider.getIconName(gridPosition);
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid3);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid3>=900000) {
                            iconbtn3.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid3)));
                            iconbtn3.setId(iconid3);
                            iconbtn3.setVisibility(View.VISIBLE);
                            iconbtn3.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        gridPosition++;
                        break;
                    case 4:
                        ImageButton iconbtn4 = (ImageButton) rowView.findViewById(R.id.iconlistrowImage4);
                        btn = (Button) rowView.findViewById(R.id.iconlistrowButton4);
                        int iconid4 = app.iconProvider.getIconId(gridPosition);
                        if (iconid4>=2000001) {
                            String text = app.iconProvider.getIconName(gridPosition);
                            if (text!=null)btn.setText(text);
                            btn.setId(iconid4);
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }else if (iconid4>=900000) {
                            iconbtn4.setBackground(new BitmapDrawable(activity.getResources(), app.iconProvider.getIconBitmap(iconid4)));
                            iconbtn4.setId(iconid4);
                            iconbtn4.setVisibility(View.VISIBLE);
                            iconbtn4.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    int id = v.getId();
                                    listener.onIconChosen(id);
                                }
                            });
                        }
                        // After slot 4, gridPosition has passed the row's five icons, and the loop
                        // ends as n reaches columns.
                        gridPosition++;
                        break;
                }
            }
        }

        // For positions outside every range, such as those at or past the row count, this is still
        // convertView, which may be null.
        return rowView;
    }

}
