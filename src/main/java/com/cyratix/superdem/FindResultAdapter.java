/*
 * Builds the rows of a search-result list from the shared search state held by the application
 * object, switching to the search history when there are no results and the query is empty.
 * getCount picks which list is active, getView repeats that choice and builds a row from the
 * matching store according to each result's type code, and the two section methods map a 0–100
 * scale onto list positions for fast scrolling. Rows are inflated from layouts on every call, and
 * the selected position gets a highlight background. The adapter has no state of its own beyond
 * references, so it reads current data on each call.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 FindResultAdapter
   検索結果リストを表示する
*/

public class FindResultAdapter extends BaseAdapter
    implements SectionIndexer {

    /**
     * Must be the hosting Activity: getView casts it to Activity for the layout inflater and uses
     * it for resources, and the constructor casts it further to FindViewActivity.
     */
    private Context context = null;

    // アプリケーション情報
    private SuperDemApplication app = null;

    // 単位指定の管理オブジェクト
    private UnitFormatter settings = UnitFormatter.getInstance();

    //
    // コンストラクタ
    //
    public FindResultAdapter(Context context) {
        // 得られたアプリケーションの参照を保持
        this.context = context;
        // The cast means this adapter can only be built with a FindViewActivity as its context;
        // any other Context throws ClassCastException before init runs.
        this.app = (SuperDemApplication)((FindViewActivity)context).getApplication();

        // 各種の初期化
        init();
    }

    //
    // 初期化
    //
    void init() {
    }

    /**
     * getView makes the same choice between results and history in the same order, so the count
     * returned here and the rows built there stay in step.
     */
    @Override
    public int getCount() {
        // 検索結果があればその件数，
        // 検索文字列が空であれば検索履歴の件数
        ArrayList<?> list = null;

        // Non-empty results always win, even when the query text is empty and history also has
        // entries.
        if (app.findSearchState.results.size() > 0) {
            list = app.findSearchState.results;
        } else if (app.findSearchState.query.equals("") && app.findSearchState.history.size() > 0) {
            // History is shown only when the query is exactly the empty string; a query with only
            // spaces falls through and the count is 0.
            list = app.findSearchState.history;
        }

        // Covers both an empty result list with a non-empty query and an empty history, giving an
        // empty list.
        if (list == null) return 0;

        return list.size() ;
    }

    @Override
    public Object getItem(int arg0) {
        // Rows are built straight from app.findSearchState in getView, so callers always get null here.
        return null;
    }

    /**
     * Uses the position itself as the id, because rows are not backed by stable item objects.
     */
    @Override
    public long getItemId(int arg0) {
        // Ids therefore change when the result list is re-sorted or replaced.
        return arg0;
    }

    // セクション番号の指定（0-100）からリスト中の位置を算出する
    // 指定は０から１００で行う．ほぼ、パーセンテージ指定と同じだが，
    // 0から100の範囲を超える数値が指定される場合がある
    @Override
    public int getPositionForSection(int section) {
        // Works on whichever list getCount selected, so the scale covers results or history alike.
        int count = getCount();
        int position = 0;

        // With no rows there is nothing to map, and the section value is passed back unchanged.
        if (count == 0) {
            // リストが空
            return section;
        }

        // Values above 100 are clamped so the last row is the furthest target; values of 0 or
        // below leave position at 0.
        if (section > 100) section = 100;
        if (section > 0) {
            // Scales onto the last index rather than the count so section 100 lands on the final
            // row: with 51 rows, section 50 gives 50*50/100 = 25 and section 100 gives 50.
            position = (count  - 1) * section / 100;
            // Guards against a negative product, which cannot come from a positive section and
            // non-zero count but keeps the result non-negative.
            if (position < 0) position = 0;
        }

        // Return value always lies in 0 to count-1 when the list is not empty.
        return position;
    }
    // リスト位置（index）からセクション番号を算出する
    @Override
    public int getSectionForPosition(int position) {
        // Inverse of getPositionForSection, but divides by the count, not count-1, so the round
        // trip can differ by one step.
        int count = getCount();
        int section = 0;
        // Empty list: the position is returned unchanged as the section.
        if (count == 0) {
            // リストが空である
            return position;
        }

        // Integer division truncates: with 51 rows, position 25 gives 2500/51 = 49, and position
        // 50 gives 98, not 100.
        section = 100 * position / count;

        // オーバーしている場合，最後のセクションを返す
        if (section > 100) section = 100;
        // Negative positions are not clamped and produce a negative section.
        return section;
    }
    // セクション一覧を取り出す
    @Override
    public Object [] getSections() {
        // Returns a shared array; the section numbers produced by the two methods above are used
        // as indexes into it by the SectionIndexer contract.
        return SectionLabels.sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on the same Activity context the constructor already required.
        Activity activity = (Activity)context;
        LayoutInflater inflater = activity.getLayoutInflater();

        // 日付フォーマット
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // Every date column below passes its stored value to new Date, so it is read as
        // milliseconds since the epoch and shown in the device's time zone.
        df.setTimeZone(TimeZone.getDefault());

        // View生成
        // positionはそのまま表示データのインデックスとして使用する．
        if (app.findSearchState.results.size() > 0 && position >= 0 && position < app.findSearchState.results.size()) {
            // Dispatches on the result's type code; each branch chooses the layout, icon, labels
            // and which store the result's index refers to.
            if (app.findSearchState.results.get(position).type == 3) {
                // ウェイポイント
                int index = app.findSearchState.results.get(position).index;
                // For type 3 the result's index refers to trackStore.waypoints, so it is checked
                // against that list's current size.
                int last = app.trackStore.waypoints.size();
                // A stale index, left after waypoints were removed, returns convertView unchanged,
                // which is null when the list has no view to recycle.
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                // The icon comes from the waypoint itself, not from the result entry.
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                // アイコン画像を取得
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(app.trackStore.waypoints.get(index).icon));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText(app.findSearchState.results.get(position).address);
                // Sort column 7 (distance) shows distance instead of altitude. The stored distance is divided by
                // 1000 before conversion, so 12345 becomes 12.345 and, if convertDistance leaves
                // it unchanged, %.1f prints 12.3. Locale.US keeps the decimal point as '.'.
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(app.findSearchState.results.get(position).distance / 1000.0,0))
                        + settings.distanceUnit("km"));
                } else {
                    // An altitude of -9999 or below marks a point without altitude data, and the
                    // column is left blank; the same rule applies in the other altitude branches.
                    if (app.findSearchState.results.get(position).alt <= -9999.0) {
                        altitudeView.setText("");
                    } else {
                        altitudeView.setText(String.format(Locale.US, "%.1f", settings.convertAltitude(app.findSearchState.results.get(position).alt, 1))+settings.altitudeUnit("m"));
                    }
                }
                // Folder name is looked up through the category id stored on the waypoint.
                folderView.setText("フォルダ名 <"+app.trackStore.categoryTable.getName(app.trackStore.waypoints.get(index).category)+">");
                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    // Every branch applies the same highlight to the row matching
                    // app.findSearchState.selected.
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                // A freshly inflated row is returned; convertView is never reused on this path.
                return row;
            } else if (app.findSearchState.results.get(position).type == 4) {
                //トラック一覧
                int index = app.findSearchState.results.get(position).index;
                // For type 4 the index refers to trackStore.tracks.
                int last = app.trackStore.tracks.size();
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                // In distance mode the icon and subtitle are not set, so they keep what the layout
                // defines.
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                } else {
                    // Any non-zero isRoute counts as a route. The icon, this label and the date are
                    // set only outside mode 7.
                    if (app.trackStore.tracks.get(index).type == 0) {
                        // Track type 0 takes one fixed icon id and the label for a track; any
                        // other type takes the other fixed id and the route label.
                        iconView.setImageBitmap(app.iconProvider.getIconBitmap(800007));
                        subtitleView.setText("トラック");
                    } else {
                        iconView.setImageBitmap(app.iconProvider.getIconBitmap(800008));
                        subtitleView.setText("ルート");
                    }
                    // The date column shows the track's start time in the format built above, for
                    // example 2020/01/02 03:04:05.
                    altitudeView.setText(df.format(new Date(app.trackStore.tracks.get(index).startTime)));
                }
                titleView.setText(app.findSearchState.results.get(position).name);
                // Unlike waypoints, the subtitle is not taken from the result's address field.
                folderView.setText("フォルダ名 <"+app.trackStore.categoryTable.getName(app.trackStore.tracks.get(index).category)+">");

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 5) {
                //トラックポイント
                int trackIndex = app.findSearchState.results.get(position).index;
                // Type 5 results carry two indexes: index selects the track and subindex selects a
                // point within it.
                int pointIndex = app.findSearchState.results.get(position).subindex;
                int last = app.trackStore.tracks.size();
                if (trackIndex < 0 ||  trackIndex >= last) return convertView;
                // The track's points are loaded before they are read here; ensureLoaded must come
                // after the track index check, since it is given that index.
                app.trackStore.ensureLoaded(trackIndex);
                //
                View result = convertView;
                // Point index is checked only after loading, because the size of the points list
                // is known only then.
                if (pointIndex >= 0 &&  pointIndex < app.trackStore.tracks.get(trackIndex).points.size()) {
                    View row = inflater.inflate(R.layout.finditemgps_layout, null);
                    ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                    // アイコン画像を取得
                    iconView.setImageBitmap(app.iconProvider.getIconBitmap(app.trackStore.tracks.get(trackIndex).points.get(pointIndex).icon));

                    TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                    TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                    TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                    TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                    titleView.setText(app.findSearchState.results.get(position).name);
                    subtitleView.setText(app.findSearchState.results.get(position).address);
                    if (app.findSearchState.sortColumn == 7) {
                        altitudeView.setText(String.format(Locale.US, "%.1f",
                            settings.convertDistance(app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                    } else {
                        if (app.findSearchState.results.get(position).alt <= -9999.0) {
                            altitudeView.setText("");
                        } else {
                            altitudeView.setText(String.format(Locale.US, "%.1f", settings.convertAltitude(app.findSearchState.results.get(position).alt, 1))+settings.altitudeUnit("m"));
                        }
                    }
                    // Folder column shows the owning track's name instead of a category.
                    folderView.setText("ルート名 :"+app.trackStore.tracks.get(trackIndex).name);
                    result = row;
                }
                // Points are unloaded right after this row is filled, whether or not a row was
                // built, so each call to getView loads and unloads the track again.
                app.trackStore.unloadTrackPoints(trackIndex);

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position && result != null) {
                    result.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return result;
            } else if (app.findSearchState.results.get(position).type == 7) {
                // 断面図
                int index = app.findSearchState.results.get(position).index;
                // Section data is range-checked against sectionStore.getSectionCount(), and getSection may
                // still return null below.
                int last = app.sectionStore.getSectionCount();
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                // Section rows use one fixed icon id rather than per-item icons.
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800012));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("断面図");
                // In distance mode the distance is written first but is replaced by the date below
                // whenever the section is found, so distance shows only when getSection returns
                // null.
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(app.findSearchState.results.get(position).distance / 1000.0,0))
                        + settings.distanceUnit("km"));
                }

                // A null section leaves the altitude and folder columns at whatever was set
                // before.
                SectionData section = app.sectionStore.getSection(index);
                if (section != null) {
                    // 一覧では日時を
                    altitudeView.setText(df.format(new Date(section.time)));
                    // 項目名としてポイント数を使用
                    folderView.setText(String.format(Locale.US,"%d", section.points.size())+"ポイント");
                }

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 8) {
                // 見通し
                int index = app.findSearchState.results.get(position).index;
                // For type 8 the index refers to profileStore.profiles.
                int last = app.profileStore.profiles.size();
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800013));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("見通し");
                // 一覧では日時
                altitudeView.setText(df.format(new Date(app.profileStore.profiles.get(index).time)));
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(app.findSearchState.results.get(position).distance / 1000.0,0))
                        + settings.distanceUnit("km"));
                }

                // 項目名としてポイント数を使用
                folderView.setText(String.format(Locale.US,"%d", app.profileStore.profiles.get(index).points.size())+"ポイント");

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 6) {
                // カスタムマップ
                int index = app.findSearchState.results.get(position).index;
                // For type 6 the index refers to mapStore.maps.
                int last = app.mapStore.maps.size();
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800014));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("カスタムマップ");
                // 一覧では日時
                altitudeView.setText(df.format(new Date(app.mapStore.maps.get(index).timestamp)));
                // Folder column is cleared so no layout default text shows.
                folderView.setText("");

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 9) {
                // パノラマ展望図
                int index = app.findSearchState.results.get(position).index;
                // For type 9 the index refers to app.panoramas.items.
                int last = app.panoramas.items.size();
                if (index < 0 ||  index >= last) return convertView;
                //
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800015));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("パノラマ展望図");
                // 一覧では日時
                altitudeView.setText(df.format(new Date(app.panoramas.items.get(index).time)));
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                }
                folderView.setText("");

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 12) {
                // 地図
                int index = app.findSearchState.results.get(position).index;

                // Type 12 rows are filled only from the result entry's own name and address, so no
                // store lookup or index check is made.
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800018));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("地図");
                // 一覧では格納先
                folderView.setText(app.findSearchState.results.get(position).address);

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 14) {
                // 地物表示
                int index = app.findSearchState.results.get(position).index;

                // Type 14 also builds its row only from the result entry.
                View row = inflater.inflate(R.layout.finditemgps_layout, null);
                ImageView iconView = (ImageView)row.findViewById(R.id.finditemIcon);
                iconView.setImageBitmap(app.iconProvider.getIconBitmap(800051));

                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                TextView folderView = (TextView)row.findViewById(R.id.finditemfolder);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText("地物");
                folderView.setText(app.findSearchState.results.get(position).address);
                // 一覧では距離
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                }

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 0 || app.findSearchState.results.get(position).type == 13) {
                // 読みを複数行で表示
                View row = inflater.inflate(R.layout.finditem_layout, null);

                // Types 0 and 13 use the simpler layout, which has no icon or folder views.
                int index = app.findSearchState.results.get(position).index;
                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                titleView.setText(app.findSearchState.results.get(position).name);
                // Turning off single-line lets long readings or addresses wrap over several lines
                // instead of being cut off.
                subtitleView.setSingleLine(false);
                subtitleView.setText(app.findSearchState.results.get(position).address);
                // 一覧では距離または標高
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                } else {
                    if (app.findSearchState.results.get(position).alt <= -9999.0) {
                        altitudeView.setText("");
                    } else {
                        altitudeView.setText(String.format(Locale.US, "%.1f", settings.convertAltitude(app.findSearchState.results.get(position).alt, 1))+settings.altitudeUnit("m"));
                    }
                }

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else if (app.findSearchState.results.get(position).type == 15) {
                // 標高が無い場合は歴史地名と表示
                View row = inflater.inflate(R.layout.finditem_layout, null);

                int index = app.findSearchState.results.get(position).index;
                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setSingleLine(false);
                subtitleView.setText(app.findSearchState.results.get(position).address);
                // 一覧では距離または標高
                String altText;
                // The text is built first and set once, so the missing-altitude case can show a
                // label instead of a blank.
                if (app.findSearchState.sortColumn == 7) {
                    altText = String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km");
                } else {
                    if (app.findSearchState.results.get(position).alt <= -9999.0) {
                        // Missing altitude, -9999 or below, shows the historical place name label
                        // instead of an empty column.
                        altText = "歴史地名";
                    } else {
                        altText = String.format(Locale.US, "%.1f", settings.convertAltitude(app.findSearchState.results.get(position).alt, 1))+settings.altitudeUnit("m");
                    }
                }
                altitudeView.setText(altText);

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            } else {
                // 一般的な場合

                View row = inflater.inflate(R.layout.finditem_layout, null);
                // All other type codes fall here, with a single-line subtitle and the same
                // distance-or-altitude rule as waypoints.
                int index = app.findSearchState.results.get(position).index;
                TextView titleView = (TextView)row.findViewById(R.id.finditemtitle);
                TextView subtitleView = (TextView)row.findViewById(R.id.finditemyomi);
                TextView altitudeView = (TextView)row.findViewById(R.id.finditemalt);
                titleView.setText(app.findSearchState.results.get(position).name);
                subtitleView.setText(app.findSearchState.results.get(position).address);

                // 一覧では距離または標高
                if (app.findSearchState.sortColumn == 7) {
                    altitudeView.setText(String.format(Locale.US, "%.1f",
                        settings.convertDistance(
                            app.findSearchState.results.get(position).distance / 1000.0,0))
                            + settings.distanceUnit("km"));
                } else {
                    if (app.findSearchState.results.get(position).alt <= -9999.0) {
                        altitudeView.setText("");
                    } else {
                        altitudeView.setText(String.format(Locale.US, "%.1f", settings.convertAltitude(app.findSearchState.results.get(position).alt, 1))+settings.altitudeUnit("m"));
                    }
                }

                // 選択された項目であれば背景色を反転する
                if (app.findSearchState.selected == position) {
                    row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber4));
                }
                return row;
            }
        } else {
            // Reached when there are no results; repeats the getCount check so history is shown
            // only for an empty query.
            if (app.findSearchState.query.equals("") && app.findSearchState.history.size() > 0) {
                // Position is checked against the history size so a stale position after the
                // history shrinks falls through to convertView.
                if (position >= 0 && position < app.findSearchState.history.size()) {
                    // 履歴の表示
                    View row = inflater.inflate(R.layout.finditemhistory_layout, null);
                    TextView titleView = (TextView) row.findViewById(R.id.finditemtitle);
                    TextView subtitleView = (TextView) row.findViewById(R.id.finditemref);

                    // 表示順は新しいものが最初
                    int reverseIdx = app.findSearchState.history.size() - 1;
                    titleView.setText(app.findSearchState.history.get(reverseIdx - position));
                    subtitleView.setText("検索履歴");

                    // History rows get no selection highlight.
                    return row;
                }
            }
        }

        // Reached when neither list applies or the position is outside the history; convertView is
        // returned as is, possibly null.
        return convertView;
    }
}
