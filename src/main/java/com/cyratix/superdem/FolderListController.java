/*
 * Builds and maintains a scrollable, indented tree of folders from app.dataManager.folders, with
 * one row per visible folder. setData records the root, parent folder and mode. It marks the
 * pressed folder's ancestors as expanded, then fills the parallel lists items and itemModes: the
 * parent folder goes at position 0, the root at 1, and the root's descendants follow in
 * depth-first sorted order. buildLayout turns each shown item into a row of indent, expand button,
 * icon, caption, optional visibility toggle and edit button. Row clicks either change folder or
 * group visibility and call refresh, which re-walks the same tree in update-only mode and rebuilds
 * the view, or pass a folder id to the hosting GPSFolderViewActivity.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class FolderListController {
    private Context context = null;
    private SuperDemApplication app = null;
    private HorizontalScrollView scrollView = null;
    private View parentView = null;
    private View contentLayout = null;
    /**
     * When not -1, buildLayout omits this folder's row and every row for which
     * folders.isAncestor(selectedFolder, id) is true.
     */
    int selectedFolder = -1;
    /**
     * items and itemModes are kept index-aligned by addItem and clearItems; that index is the tag
     * on every button of a row.
     */
    ArrayList<FolderItem> items = new ArrayList<>();
    ArrayList<Integer> itemModes = new ArrayList<>();
    /**
     * These bitmaps are decoded once for each controller from the application resources; the three
     * composites below are drawn from them in composeIcons.
     */
    Bitmap iconDefault = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.folder_icon_default);
    Bitmap iconAlt = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.folder_icon_alt);
    Bitmap iconAltTwo = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.folder_icon_alt_2);
    Bitmap iconOverlay = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.folder_icon_overlay);
    Bitmap iconExpand = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_expand_more_orange);
    Bitmap iconCollapse = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_chevron_right_white_48dp);
    Bitmap iconEdit = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_edit_white_48dp);
    Bitmap iconCheckOn = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_check_box_white_48dp);
    Bitmap iconCheckOff = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_check_box_outline_blank_white_48dp);
    Bitmap iconCheckMixed = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.ic_indeterminate_check_box_white_48dp);
    /**
     * These stay null when composeIcons returns early because one of its source bitmaps failed to
     * decode.
     */
    Bitmap iconComposite = null;
    Bitmap iconCompositeAlt = null;
    Bitmap iconCompositeAltTwo = null;
    /**
     * 2 selects waypoint-group visibility; 1 and 0 select track-group visibility. For any other
     * value, onToggleClicked does nothing.
     */
    int displayMode = 2;
    int fallbackLevel = 3;
    int pressedFolder = -1;
    int highlightedFolder = -1;
    int rootFolder = 0;
    int parentFolder = 0;
    /**
     * Set by selectFolder; the next open or edit click then saves the folder tree before acting.
     */
    boolean selectionActive = false;
    boolean sortAscending = true;
    boolean showButtons = true;
    /**
     * Reset by setData and set only after a toggle click whose displayMode is 0, 1 or 2.
     */
    boolean changed = false;
    /**
     * Used as a set of folder ids: isExpanded checks only the keys. Both selectFolder and refresh
     * clear it, so forced expansion takes effect in the first tree walk after setPressedFolder.
     */
    HashMap<Integer, Boolean> expandedFolders = new HashMap<>();
    /**
     * OPEN shows the expand-more icon and its children as rows; CLOSED shows the chevron and adds
     * its children hidden; HIDDEN, used for folders without children, hides the expand button.
     */
    private int STATE_OPEN = 1;
    private int STATE_CLOSED = 2;
    private int STATE_HIDDEN = 3;

    /**
     * context must be a GPSFolderViewActivity, because it is cast for the application here and for
     * callbacks on click.
     */
    public FolderListController(Context context, View parentView) {
        this.context = context;
        app = (SuperDemApplication) ((GPSFolderViewActivity) context).getApplication();
        this.parentView = parentView;
        initViews();
    }

    void addItem(int folderId, int level, int state, boolean hidden) {
        String label = app.dataManager.folders.getName(folderId);
        FolderItem item = new FolderItem(label, level, folderId, state, hidden);
        items.add(item);
        // toggle state: 1 checked, 0 unchecked, -1 otherwise
        int mode = -1;
        // The parent-folder row and lists built with showButtons false keep mode -1, which is the
        // same case in which buildLayout draws no toggle.
        if (folderId != parentFolder && showButtons) {
            if (displayMode == 2) {
                mode = app.dataManager.getWaypointGroupVisibility(folderId);
            } else {
                mode = app.dataManager.getTrackGroupVisibility(folderId);
            }
        }
        itemModes.add(mode);
    }

    /**
     * Walks the children of parentId depth-first and returns the position after the last row it
     * touched. When updateOnly is false it appends rows; otherwise it rewrites the state and
     * hidden flags of existing rows at those same positions. Example: root has A (which has
     * children and is not visible) and leaf B. A goes to position 2 as CLOSED, A's leaf child goes
     * to 3 with hidden true, B goes to 4 as HIDDEN, and the call returns 5.
     */
    int addSubtree(int parentId, int level, boolean hidden, boolean updateOnly, int position) {
        ArrayList<IdLabel> children = new ArrayList<>();
        children.clear();
        // Children are found by scanning every folder for a matching parent, so each level costs a
        // pass over the whole folder map.
        Set<Integer> keys = app.dataManager.folders.items.keySet();
        for (Integer k : keys) {
            if (app.dataManager.folders.items.get(k).parent == parentId) {
                children.add(new IdLabel(k, app.dataManager.folders.getName(k)));
            }
        }
        // The comparator reads sortAscending when the sort runs, so a change takes effect on the
        // next walk.
        Collections.sort(children, new Comparator<IdLabel>() {
            public int compare(IdLabel o1, IdLabel o2) {
                if (sortAscending) {
                    return o1.label.compareTo(o2.label);
                } else {
                    return o2.label.compareTo(o1.label);
                }
            }
        });
        int level_children = level;
        for (int i = 0; i < children.size(); i++) {
            int state = STATE_CLOSED;
            if (app.dataManager.folders.items.containsKey(children.get(i).id)) {
                if (!app.dataManager.folders.hasChildren(children.get(i).id)) {
                    state = STATE_HIDDEN;
                } else {
                    if (app.dataManager.folders.items.get(children.get(i).id).visible) {
                        state = STATE_OPEN;
                    }
                }
            }
            // A closed folder that is in expandedFolders is stored as visible and drawn open, so
            // the path to the pressed folder appears unfolded.
            if (state == STATE_CLOSED && isExpanded(children.get(i).id)) {
                app.dataManager.folders.setVisible(children.get(i).id, true);
                state = STATE_OPEN;
            }
            if (updateOnly) {
                setItemState(position, state, hidden);
            } else {
                addItem(children.get(i).id, level_children, state, hidden);
            }
            position++;
            // A folder in expandedFolders is descended into and is marked expanded, so later
            // passes keep it open. This pass opens it as well.
            boolean expanded = isExpanded(children.get(i).id);
            // Leaves are not descended into unless they are expanded; an expanded leaf just
            // returns the same position.
            if (state != STATE_HIDDEN || expanded) {
                if (state != STATE_OPEN && expanded) {
                    app.dataManager.folders.setVisible(children.get(i).id, true);
                }
                // Hidden propagates downward: once any ancestor is closed, every descendant row is
                // hidden, even under open subfolders.
                boolean hiddenChildren = hidden;
                if (state == STATE_CLOSED) {
                    hiddenChildren = true;
                }
                // The returned position carries forward, so sibling subtrees get consecutive,
                // non-overlapping positions.
                position = addSubtree(children.get(i).id, level + 1, hiddenChildren, updateOnly, position);
            }
        }
        return position;
    }

    /**
     * Flips the stored visible flag of the folder at position, which works as expand or collapse.
     * It then refreshes without forced expansion, so only the stored flags decide what is open.
     * Out-of-range positions are ignored.
     */
    void selectFolder(int position) {
        if (position >= 0 && position < items.size()) {
            selectionActive = true;
            expandedFolders.clear();
            app.dataManager.folders.toggleVisible(items.get(position).folderId);
            refresh();
        }
    }

    /**
     * Returns pixel offsets for a folder's row. x is its level times the expand icon width,
     * matching the indent in buildLayout. y is (index among non-hidden rows + level) times the row
     * height, which is the content height divided by the number of non-hidden rows. Example:
     * height 600 with 6 shown rows gives a row height of 100; the third shown row with level 1
     * gives y = 300. A folder that is not found gives (0, 0). contentLayout must already exist
     * from buildLayout.
     */
    FileNames.IntPair getItemPosition(int folderId, int level) {
        // determine x position according to level
        int x = 0;
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).hidden) {
                count++;
            }
        }
        int hItem = 0;
        if (count > 0) {
            hItem = contentLayout.getHeight() / count;
        }
        int itemPosition = 0;
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).hidden) {
                if (items.get(i).folderId == folderId) {
                    x = items.get(i).level * iconExpand.getWidth();
                    y = itemPosition + level;
                    y *= hItem;
                    break;
                }
                itemPosition++;
            }
        }
        return new FileNames.IntPair(x, y);
    }

    /**
     * Icons are composed before any row is built, so the composite variants are ready for
     * buildLayout.
     */
    void initViews() {
        composeIcons();
        scrollView = parentView.findViewById(R.id.folderviewList);
    }

    /**
     * Only fills the item lists; the caller must then call buildLayout or rebuildView to show
     * them.
     */
    void setData(int rootId, int rootFolderId, int displayMode, int pressedFolder, boolean showButtons) {
        clearItems();
        this.displayMode = displayMode;
        this.rootFolder = rootId;
        this.parentFolder = rootFolderId;
        this.showButtons = showButtons;
        changed = false;
        // first add folders as visible for further processing
        setPressedFolder(pressedFolder);
        // The parent folder sits at position 0 and the root at position 1, so descendants start at
        // position 2. refresh relies on the same layout.
        addItem(rootFolderId, 0, STATE_HIDDEN, false);
        addItem(rootId, 0, STATE_OPEN, false);
        addSubtree(rootId, 1, false, false, 2);
    }

    /**
     * Adds a new child to scrollView without removing the old one; HorizontalScrollView accepts
     * only one direct child, so rebuildView clears it first.
     */
    public void buildLayout() {
        Context c = context;
        Activity activity = (Activity) c;
        float density = c.getResources().getDisplayMetrics().density;
        LinearLayout layout_items = new LinearLayout(context);
        layout_items.setOrientation(LinearLayout.VERTICAL);
        layout_items.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < items.size(); i++) {
            // one line for each item
            if (!items.get(i).hidden) {
                // && binds tighter than ||, so a row is drawn when nothing is selected, or when
                // the folder is neither the selected one nor one related to it by isAncestor.
                if (selectedFolder == -1 || selectedFolder != items.get(i).folderId && !app.dataManager.folders.isAncestor(selectedFolder, items.get(i).folderId)) {
                    LinearLayout item = new LinearLayout(context);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    final TextView indent = new TextView(context);
                    int wIndent = items.get(i).level * iconExpand.getWidth();
                    LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(wIndent, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indent.setBackgroundColor(Color.TRANSPARENT);
                    item.addView(indent, indentParams);
                    final ImageButton buttonExpand = new ImageButton(context);
                    LinearLayout.LayoutParams lpExpand;
                    ImageButton buttonEdit = new ImageButton(context);
                    ImageButton buttonToggle = new ImageButton(context);
                    final Drawable expand;
                    if (items.get(i).state == STATE_OPEN) {
                        buttonExpand.setVisibility(View.VISIBLE);
                        expand = new BitmapDrawable(context.getResources(), iconExpand);
                        buttonExpand.setBackground(expand);
                    } else {
                        if (items.get(i).state == STATE_CLOSED) {
                            buttonExpand.setVisibility(View.VISIBLE);
                            expand = new BitmapDrawable(context.getResources(), iconCollapse);
                            buttonExpand.setBackground(expand);
                        } else {
                            buttonExpand.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The tag is the row's index in items, not the folder id; handlers map it back
                    // through items.
                    buttonExpand.setTag(i);
                    buttonExpand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectFolder(((Integer) view.getTag()).intValue());
                        }
                    });
                    // Sizes in dp are scaled by density, for example 25dp at density 2.0 gives 50
                    // px.
                    lpExpand = new LinearLayout.LayoutParams((int) (25 * density), (int) (25 * density));
                    lpExpand.gravity = Gravity.CENTER_VERTICAL;
                    item.addView(buttonExpand, lpExpand);
                    final ImageButton buttonIcon = new ImageButton(context);
                    buttonIcon.setTag(i);
                    buttonIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOpenClicked((Integer) view.getTag());
                        }
                    });
                    final int wIcon = (int) (50 * density);
                    // Keeps the default icon's aspect ratio in integer arithmetic: at density 2,
                    // wIcon is 100, and a 120x96 bitmap gives hIcon = 96*100/120 = 80.
                    final int hIcon = iconDefault.getHeight() * wIcon / iconDefault.getWidth();
                    LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(wIcon, hIcon);
                    lpIcon.gravity = Gravity.CENTER_VERTICAL;
                    item.addView(buttonIcon, lpIcon);
                    Button buttonCaption = new Button(context);
                    Drawable icon_def;
                    // Highlighted takes priority over pressed, which takes priority over default.
                    // Each uses the overlay composite when historyLog reports the folder as used
                    // in the current displayMode.
                    if (highlightedFolder == items.get(i).folderId) {
                        if (app.dataManager.historyLog.isUsed(items.get(i).folderId, displayMode)) {
                            icon_def = new BitmapDrawable(context.getResources(), iconCompositeAltTwo);
                        } else {
                            icon_def = new BitmapDrawable(context.getResources(), iconAltTwo);
                        }
                    } else if (pressedFolder == items.get(i).folderId) {
                        if (app.dataManager.historyLog.isUsed(items.get(i).folderId, displayMode)) {
                            icon_def = new BitmapDrawable(context.getResources(), iconCompositeAlt);
                        } else {
                            icon_def = new BitmapDrawable(context.getResources(), iconAlt);
                        }
                    } else {
                        if (app.dataManager.historyLog.isUsed(items.get(i).folderId, displayMode)) {
                            icon_def = new BitmapDrawable(context.getResources(), iconComposite);
                        } else {
                            icon_def = new BitmapDrawable(context.getResources(), iconDefault);
                        }
                    }
                    buttonIcon.setBackground(icon_def);
                    buttonCaption.setTag(i);
                    buttonCaption.setText(items.get(i).label);
                    buttonCaption.setBackground(context.getResources().getDrawable(R.drawable.transparent_button));
                    buttonCaption.setMaxLines(1);
                    buttonCaption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOpenClicked(((Integer) view.getTag()).intValue());
                        }
                    });
                    float sizeText = context.getResources().getDimension(R.dimen.text_size_16);
                    LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonCaption.setGravity(Gravity.BOTTOM | Gravity.START);
                    // The single-argument setTextSize takes scaled pixels (sp).
                    buttonCaption.setTextSize(16);
                    buttonCaption.setTypeface(Typeface.DEFAULT_BOLD);
                    lpCaption.gravity = Gravity.BOTTOM;
                    lpCaption.rightMargin = (int) (24 * density);
                    // A Button has default minimum sizes; zeroing them lets the caption shrink to
                    // fit its text.
                    buttonCaption.setMinWidth(0);
                    buttonCaption.setMinimumWidth(0);
                    buttonCaption.setMinHeight(0);
                    buttonCaption.setMinimumHeight(0);
                    buttonCaption.setAllCaps(false);
                    item.addView(buttonCaption, lpCaption);
                    // toggle button
                    if (items.get(i).folderId != parentFolder && showButtons) {
                        buttonToggle.setVisibility(View.VISIBLE);
                        Drawable check;
                        // Mode 1 draws checked, 0 draws unchecked, and any other value, including
                        // -1, draws the mixed box.
                        if (itemModes.get(i) == 1) {
                            check = new BitmapDrawable(context.getResources(), iconCheckOn);
                        } else {
                            if (itemModes.get(i) == 0) {
                                check = new BitmapDrawable(context.getResources(), iconCheckOff);
                            } else {
                                check = new BitmapDrawable(context.getResources(), iconCheckMixed);
                            }
                        }
                        buttonToggle.setBackground(check);
                        buttonToggle.setTag(i);
                        buttonToggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                onToggleClicked((Integer) view.getTag());
                            }
                        });
                        LinearLayout.LayoutParams lpToggle = new LinearLayout.LayoutParams((int) (25 * density), (int) (25 * density));
                        lpToggle.gravity = Gravity.CENTER_VERTICAL;
                        lpToggle.rightMargin = (int) (5 * density);
                        item.addView(buttonToggle, lpToggle);
                    }
                    {
                        // edit button
                        buttonEdit.setVisibility(View.VISIBLE);
                        Drawable edit = new BitmapDrawable(context.getResources(), iconEdit);
                        buttonEdit.setBackground(edit);
                        buttonEdit.setTag(i);
                        buttonEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onEditClicked(((Integer) view.getTag()).intValue());
                            }
                        });
                    }
                    LinearLayout.LayoutParams lpEdit = new LinearLayout.LayoutParams((int) (25 * density), (int) (25 * density));
                    lpEdit.gravity = Gravity.CENTER_VERTICAL;
                    item.addView(buttonEdit, lpEdit);
                    layout_items.addView(item);
                }
            }
        }
        // Kept so getItemPosition can divide its height among the rows.
        contentLayout = layout_items;
        scrollView.addView(layout_items);
        parentView.invalidate();
        parentView.forceLayout();
    }

    /**
     * Looks only at the keys; the stored Boolean is not read.
     */
    boolean isExpanded(int id) {
        if (expandedFolders.containsKey(id)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the overlay at the origin on top of each base icon, creating one composite for
     * default, alternate and second alternate. If any needed source is null, all three composites
     * stay null. The first two take the default icon's size, so a larger alternate icon is
     * clipped.
     */
    void composeIcons() {
        if (iconDefault == null) {
            return;
        }
        if (iconAltTwo == null) {
            return;
        }
        if (iconAlt == null) {
            return;
        }
        if (iconOverlay == null) {
            return;
        }
        iconComposite = Bitmap.createBitmap(iconDefault.getWidth(), iconDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(iconComposite);
        Paint paint = new Paint();
        comboImage.drawBitmap(iconDefault, 0f, 0f, paint);
        comboImage.drawBitmap(iconOverlay, 0f, 0f, paint);
        iconCompositeAlt = Bitmap.createBitmap(iconDefault.getWidth(), iconDefault.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImageAlt = new Canvas(iconCompositeAlt);
        comboImageAlt.drawBitmap(iconAlt, 0f, 0f, paint);
        comboImageAlt.drawBitmap(iconOverlay, 0f, 0f, paint);
        iconCompositeAltTwo = Bitmap.createBitmap(iconAltTwo.getWidth(), iconAltTwo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImageAltTwo = new Canvas(iconCompositeAltTwo);
        comboImageAltTwo.drawBitmap(iconAltTwo, 0f, 0f, paint);
        comboImageAltTwo.drawBitmap(iconOverlay, 0f, 0f, paint);
    }

    /**
     * Saves the folder tree first if selectFolder changed visibility since the last save, then
     * passes the folder id to the activity. Out-of-range positions are ignored.
     */
    void onOpenClicked(int position) {
        if (position >= 0 && position < items.size()) {
            if (selectionActive) {
                app.dataManager.folders.save();
                selectionActive = false;
            }
            ((GPSFolderViewActivity) context).returnSelectedFolder(items.get(position).folderId);
        }
    }

    /**
     * Uses the same save-then-delegate order as onOpenClicked, but asks the activity to show
     * actions for the folder.
     */
    void onEditClicked(int position) {
        if (position >= 0 && position < items.size()) {
            if (selectionActive) {
                app.dataManager.folders.save();
                selectionActive = false;
            }
            ((GPSFolderViewActivity) context).showFolderActions(items.get(position).folderId);
        }
    }

    /**
     * Clearing expansion first means only the stored visible flags decide. The update-only walk
     * starting at position 2 rewrites state and hidden in place; labels and itemModes are not
     * re-read, so positions match only while the folder tree and sort order are unchanged since
     * setData.
     */
    void refresh() {
        expandedFolders.clear();
        addSubtree(rootFolder, 1, false, true, 2);
        rebuildView();
    }

    void clearItems() {
        items.clear();
        itemModes.clear();
    }

    /**
     * Replaces the expansion set with the ancestors that collectAncestors puts there for the
     * folder, which the next tree walk opens.
     */
    void setPressedFolder(int folderId) {
        pressedFolder = folderId;
        expandedFolders.clear();
        app.dataManager.folders.collectAncestors(pressedFolder, expandedFolders);
    }

    void setHighlightedFolder(int folderId) {
        highlightedFolder = folderId;
        rebuildView();
    }

    /**
     * Checked (1) becomes unchecked (0); any other mode, including mixed, becomes checked. The
     * data manager is updated first, then the local mode, then the view is refreshed and the
     * matching table is saved. Example: mode -1 in waypoint mode gives setWaypointGroupVisible(id,
     * true) and mode 1.
     */
    void onToggleClicked(int position) {
        if (position >= 0 && position < items.size()) {
            if (displayMode == 2) {
                if (itemModes.get(position) == 1) {
                    app.dataManager.setWaypointGroupVisible(items.get(position).folderId, false);
                    itemModes.set(position, 0);
                } else {
                    app.dataManager.setWaypointGroupVisible(items.get(position).folderId, true);
                    itemModes.set(position, 1);
                }
                refresh();
                app.dataManager.saveWaypointTable();
            } else {
                if (displayMode == 1) {
                    if (itemModes.get(position) == 1) {
                        app.dataManager.setTrackGroupVisible(items.get(position).folderId, false);
                        itemModes.set(position, 0);
                    } else {
                        app.dataManager.setTrackGroupVisible(items.get(position).folderId, true);
                        itemModes.set(position, 1);
                    }
                    refresh();
                    app.dataManager.saveTrackTable();
                } else if (displayMode == 0) {
                    if (itemModes.get(position) == 1) {
                        app.dataManager.setTrackGroupVisible(items.get(position).folderId, false);
                        itemModes.set(position, 0);
                    } else {
                        app.dataManager.setTrackGroupVisible(items.get(position).folderId, true);
                        itemModes.set(position, 1);
                    }
                    refresh();
                    app.dataManager.saveTrackTable();
                } else {
                    return;
                }
            }
            changed = true;
        }
    }

    /**
     * Positions outside the list are silently skipped, so an update walk that runs past the rows
     * changes nothing.
     */
    void setItemState(int position, int state, boolean hidden) {
        if (position >= 0 && position < items.size()) {
            items.get(position).state = state;
            items.get(position).hidden = hidden;
        }
    }

    /**
     * Removing the old rows first is required, because buildLayout adds a new child to the scroll
     * view.
     */
    void rebuildView() {
        scrollView.removeAllViews();
        buildLayout();
    }
}
