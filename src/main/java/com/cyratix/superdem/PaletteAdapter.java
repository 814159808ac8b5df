/*
 * Binds each palette entry of a PaletteEditor to a list row with a selection checkbox, an editable
 * value, two buttons that highlight the row and report it through the editor's callbacks, and a
 * color swatch that opens a color picker. Each entry is a list whose element 0 is a value in
 * hundredths and whose elements 1 to 3 are red, green and blue, while the parallel selection list
 * holds one flag per row. Row views are recycled through a view holder, and a text watcher on each
 * bound EditText writes typed values back into the entry whose index is in that EditText's tag.
 * Row 0 is fixed: its checkbox and value field are disabled. Section indexing maps list positions
 * onto a 0 to 100 percentage scale for fast scrolling.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.fragment.app.FragmentManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class PaletteAdapter extends BaseAdapter implements SectionIndexer
{
    //-----------------------------------------------------------------------------------------------
    private Context context = null;
    private SuperDemApplication app = null;
    private PaletteEditor palette = null;
    /**
     * Holds one watcher per bound EditText. getView removes a recycled field's old watcher before
     * adding a new one, so each field keeps at most one entry here.
     */
    private ArrayList<RowTextWatcher> rowWatchers = new ArrayList<RowTextWatcher>();
    /**
     * Decoded once in the constructor and wrapped in a new BitmapDrawable each time a checkbox is
     * drawn.
     */
    Bitmap uncheckedIcon = null, checkedIcon = null;
    //-----------------------------------------------------------------------------------------------
    static class RowViewHolder
    {
        /**
         * Child views of one row, looked up once on inflation and kept in the row's tag so that
         * recycled rows skip findViewById.
         */
        ImageButton checkButton;
        EditText valueEdit;
        Button unitButton, menuButton, colorButton;
    }
    //-----------------------------------------------------------------------------------------------
    public PaletteAdapter(Context ctxt, PaletteEditor pal, boolean applyToAll)
    {
        context = ctxt;
        palette = pal;
        // The context must be a MapsActivity, or this cast throws a ClassCastException.
        app = (SuperDemApplication) ((MapsActivity)context).getApplication();

        uncheckedIcon = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.ic_icons8_unchecked_checkbox_96);
        checkedIcon = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.ic_icons8_checked_checkbox_96);

        applySettings(applyToAll);
    }
    //-----------------------------------------------------------------------------------------------
    void applySettings(boolean applyToAll)
    {
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public int getCount()
    {
        // There is one row per palette entry. The selection list is read separately and may be
        // shorter, which getView checks before reading it.
        return palette.palette.size();
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public Object getItem(int arg0)
    {
        return null;
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int arg0)
    {
        return arg0;
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public int getPositionForSection(int section)
    {
        int newPosition = 0;

        int viewCount = getCount();
        // With no rows, the section is returned unchanged.
        if (viewCount == 0)
            return section;

        if (section > 100)
            section = 100;

        if (section > 0)
        {
            // Sections are percentages of the list. With 11 rows, section 50 gives 10*50/100 = 5,
            // and section 100 gives the last row, 10. Values above 100 are clamped first, and
            // negative sections skip this block and give position 0.
            newPosition = (viewCount - 1) * section / 100;
            if (newPosition < 0)
                newPosition = 0;
        }

        return newPosition;
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public int getSectionForPosition(int pos)
    {
        int sectionForPosition = pos;

        int viewCount = getCount();
        if (viewCount == 0)
            sectionForPosition = pos;
        else
        {
            // This is the inverse mapping: position 5 of 11 rows gives 500/11 = 45, and the result
            // is capped at 100 to match the clamp in getPositionForSection.
            sectionForPosition = pos * 100 / viewCount;

            int maxSections = 101;
            if (sectionForPosition >= maxSections - 1)
                sectionForPosition = maxSections - 1;
        }

        return sectionForPosition;
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public Object[] getSections()
    {
        return SectionLabels.sections;
    }
    //-----------------------------------------------------------------------------------------------
    void onCheckClicked(View view)
    {
        // The tag holds the row position set in getView. A stored flag of 1 switches to the
        // checked icon and becomes 0, and a flag of 0 switches to the unchecked icon and becomes
        // 1, which matches getView drawing 0 as checked.
        int i = (int) view.getTag();

        if (checkedIcon != null && uncheckedIcon != null && i >= 0 && i < palette.palette.size())
        {
            // Toggle the row's selection flag and its checkbox image
            Bitmap newIcon;
            if (palette.selection.get(i) == 1)
            {
                newIcon = checkedIcon;
                Drawable background = new BitmapDrawable(context.getResources(), newIcon);
                ((ImageButton) view).setBackground(background);
                palette.selection.set(i, 0);
            }
            else
            {
                newIcon = uncheckedIcon;
                Drawable background = new BitmapDrawable(context.getResources(), newIcon);
                ((ImageButton) view).setBackground(background);
                palette.selection.set(i, 1);
            }

            // The editor is notified after every toggle made here, once the flag has already been
            // updated.
            palette.toggleTwoPointMode();
        }
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Activity activity = (Activity)context;
        RowViewHolder viewHolder;

        // Out-of-range positions return the given view untouched, which may be null.
        if (position < 0 || position >= palette.palette.size())
            return convertView;
        else
        {
            if (convertView == null)
            {
                convertView = activity.getLayoutInflater().inflate(R.layout.paletteeditviewitem_layout, null);

                viewHolder = new PaletteAdapter.RowViewHolder();
                viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.paletteeditviewCheck);
                viewHolder.valueEdit = (EditText) convertView.findViewById(R.id.paletteeditviewEdit);
                viewHolder.unitButton = (Button) convertView.findViewById(R.id.paletteeditviewUnit);
                viewHolder.menuButton = (Button) convertView.findViewById(R.id.paletteeditviewMenu);
                viewHolder.colorButton = (Button) convertView.findViewById(R.id.paletteeditviewColor);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (RowViewHolder) convertView.getTag();
            //-----------------------------------------------------------------------------------------------
            if (position >= 0 && position < palette.selection.size())
            {
                if (palette.selection.get(position) == 0)
                {
                    Drawable background = new BitmapDrawable(context.getResources(), checkedIcon);
                    viewHolder.checkButton.setBackground(background);
                }
                else
                {
                    Drawable background = new BitmapDrawable(context.getResources(), uncheckedIcon);
                    viewHolder.checkButton.setBackground(background);
                }
            }
            // The position is rewritten on every bind because recycled views move to new
            // positions, and onCheckClicked reads it back from this tag.
            viewHolder.checkButton.setTag(position);
            viewHolder.checkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onCheckClicked(view);
                }
            });

            // Row 0 cannot be toggled.
            if (position == 0)
                viewHolder.checkButton.setEnabled(false);
            else
                viewHolder.checkButton.setEnabled(true);
            //-----------------------------------------------------------------------------------------------
            // Remove old row watcher, if exists
            for (int i=0; i<rowWatchers.size(); i++)
            {
                // Watchers are matched by EditText identity. Removing the old one before the
                // setText below stops that programmatic change from writing the new row's text
                // into the old row's entry, since the old tag is still in place at that moment.
                if (rowWatchers.get(i).editText == viewHolder.valueEdit)
                {
                    viewHolder.valueEdit.removeTextChangedListener(rowWatchers.get(i));
                    rowWatchers.remove(i);
                    break;
                }
            }
            //-----------------------------------------------------------------------------------------------
            if (position == 0)
            {
                // Row 0 shows fixed text and cannot be edited. A watcher is still attached to it,
                // but onTextChanged ignores position 0.
                viewHolder.valueEdit.setText("\u6d77");
                viewHolder.valueEdit.setEnabled(false);
                viewHolder.valueEdit.setTag(position);
                rowWatchers.add(new PaletteAdapter.RowTextWatcher(viewHolder.valueEdit));
            }
            else
            {
                // Element 0 is stored in hundredths, so 1234 is shown as 12.34. The US locale
                // keeps a dot as the decimal mark, which Double.parseDouble in the watcher
                // expects.
                String num = String.format(Locale.US, "%.2f", palette.palette.get(position).get(0) / 100.0);
                viewHolder.valueEdit.setText(num);
                viewHolder.valueEdit.setEnabled(true);
                viewHolder.valueEdit.setTag(position);
                rowWatchers.add(new PaletteAdapter.RowTextWatcher(viewHolder.valueEdit));
            }
            // The watcher is attached only after setText and setTag, so it sees only user edits
            // and reads the current position.
            viewHolder.valueEdit.addTextChangedListener(rowWatchers.get(rowWatchers.size() - 1));
            //-----------------------------------------------------------------------------------------------
            final LinearLayout row = (LinearLayout) convertView.findViewById(R.id.paletteeditviewrow);
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flashes the row amber, records it as the editor's selected index and reports
                    // it through onScroll. The highlight is cleared 800 ms later on the main
                    // thread.
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber3));
                    palette.selectedIndex = position;
                    palette.callbacks.onScroll(position);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    row.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        }
                    }, 800);


                }
            });
            viewHolder.unitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Behaves the same way as the menu button.
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber3));
                    palette.selectedIndex = position;
                    palette.callbacks.onScroll(position);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    row.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        }
                    }, 800);


                }
            });
            //-----------------------------------------------------------------------------------------------
            // Set color
            final int argb = Color.argb(255, palette.palette.get(position).get(1), palette.palette.get(position).get(2), palette.palette.get(position).get(3));
            // The swatch draws elements 1 to 3 of the entry as red, green and blue, fully opaque.
            viewHolder.colorButton.setBackgroundColor(argb);
            viewHolder.colorButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Requires the activity to be a MapsActivity for its support fragment manager.
                    // The picker receives the color and row index captured at this bind.
                    FragmentManager fm = ((MapsActivity)activity).getSupportFragmentManager();
                    ColorPickerDialogFragment pickerFrag = new ColorPickerDialogFragment();

                    pickerFrag.currentColor = argb;
                    pickerFrag.paletteIndex = position;
                    pickerFrag.show(fm, "HSBColorPickerView");
                }
            });
            //-----------------------------------------------------------------------------------------------
        }

        return convertView;

    }
    //---------------------------------------------------------------------------
    class RowTextWatcher implements TextWatcher
    {
        /**
         * The EditText this watcher listens to. The palette row is read from its tag at change
         * time, so the row follows whatever position getView last set.
         */
        public final EditText editText;
        public RowTextWatcher(EditText v)
        {
            editText = v;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            // Row 0 and positions past the end of the palette are ignored.
            int position = (int)editText.getTag();
            if (position > 0 && position < palette.palette.size())
            {
                String str = charSequence.toString();
                try
                {
                    double newValue = Double.parseDouble(str);

                    // Typed text is converted back to hundredths: 12.34 becomes 1234 through
                    // movePointRight(2), and intValue truncates extra digits, so 12.345 also gives
                    // 1234. Text that does not parse, such as an empty field or a lone dot, leaves
                    // both the entry and the modified flag unchanged.
                    palette.palette.get(position).set(0, BigDecimal.valueOf(newValue).movePointRight(2).intValue());
                    palette.modified = true;
                } catch (Exception e)
                {
                }
            }
        }

    }
    //---------------------------------------------------------------------------
}
