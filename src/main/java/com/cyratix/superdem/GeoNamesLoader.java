/*
 * Sends a place-name search to a configurable URL and turns the text reply into a list of
 * AddressResult entries. search URL-encodes the query, buildUrl puts it into urlTemplate with an
 * optional bounding box, HttpGetTask fetches the URL, and the callback from createCallback hands
 * the reply to parseResponse, which passes the list to the caller. Coordinates go out through
 * FileNames.toDegreeMinute scaled by 10000. Coordinates come back scaled the same way, are read
 * with FileNames.fromDegreeMinuteSecond, and then pass through transformer. An empty template
 * makes search return without any callback.
 */
package com.cyratix.superdem;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 地名検索を行う指定のURLを呼び出し、応答をAddressResultのコレクションとして得ます
 * <p/>
 * URL テンプレート中の %%query が検索文字列（表示範囲の条件を付加したもの）に置き換えられる
 * <p/>
 * 応答は "GEOGRAPHICALNAMES" の行の後に、カンマ区切りで
 * 緯度, 経度（それぞれ10000倍の値）, 名称, ランク, コード, 種別, 読み
 * が1行ずつ並ぶ
 */
public class GeoNamesLoader {
    /**
     * Applied to every parsed point in parseResponse before the point is added to the result.
     */
    private final FrameTransformer transformer = new FrameTransformer();

    /** URL のテンプレート */
    String urlTemplate = "";

    /***
     * Http リクエストを送信する URLを組み立てる
     *
     * @param query 文字列
     * @param minLat 緯度の下限
     * @param maxLat 緯度の上限
     * @param minLon 経度の下限
     * @param maxLon 経度の上限
     * @return リクエストを送信する URL
     */
    String buildUrl(String query, double minLat, double maxLat, double minLon, double maxLon) {
        // A template without %%query is returned as it is, and the query and bounds are dropped.
        String url = urlTemplate;
        if (url.contains("%%query")) {
            // Only lower limits are checked, so any latitude below -90 or longitude below -180
            // leaves the bounds off the request.
            if (minLat >= -90.0 && maxLat >= -90.0 && minLon >= -180.0 && maxLon >= -180.0) {
                // Each bound is converted and then scaled by 10000. Locale.US makes the decimal
                // separator a point whatever the device locale is.
                minLat = 10000.0 * FileNames.toDegreeMinute(minLat);
                maxLat = 10000.0 * FileNames.toDegreeMinute(maxLat);
                minLon = 10000.0 * FileNames.toDegreeMinute(minLon);
                maxLon = 10000.0 * FileNames.toDegreeMinute(maxLon);

                // The query is already URL-encoded by search, so these '&' and '=' stay unencoded
                // and become separate URL parameters after substitution.
                query = query
                        + "&minlat=" + String.format(Locale.US, "%.4f", minLat)
                        + "&maxlat=" + String.format(Locale.US, "%.4f", maxLat)
                        + "&minlon=" + String.format(Locale.US, "%.4f", minLon)
                        + "&maxlon=" + String.format(Locale.US, "%.4f", maxLon);
            }
            // Replaces every occurrence of %%query in the template.
            url = urlTemplate.replace("%%query", query);
        }
        return url;
    }

    /***
     * 受信データを解釈する
     *
     * @param responseText 受信データ
     * @param callback 受信結果を通知するコールバックへの参照
     */
    void parseResponse(String responseText, ResultCallback<ArrayList<AddressResult>> callback) {
        ArrayList<AddressResult> result = new ArrayList<>();
        // Accepts both LF and CRLF line endings.
        String[] lines = responseText.split("\\r?\\n");

        // Lines before the GEOGRAPHICALNAMES marker are ignored, and so is any line without a
        // comma, including empty lines.
        boolean readName = false;

        for (int idx = 0; idx < lines.length; idx++) {
            String[] chunks = lines[idx].split(",");

            if (chunks.length == 1) {
                if (chunks[0].equals("GEOGRAPHICALNAMES")) {
                    readName = true;
                } else if (chunks[0].contains("RESULT=")) {

                }
            } else if (readName) {
                if (chunks.length > 0) {
                    // Latitude and longitude default to -999 so that a row without a usable
                    // latitude can be dropped below. Rank and code default to 0, and the strings
                    // to "".
                    AddressResult entry = new AddressResult(-999.0, -999.0, 0, "", "", 0, "");

                    // Columns go by position: 0 lat, 1 lon, 2 name, 3 rank, 4 code, 5 prefecture,
                    // 6 address. Empty columns keep their defaults, and columns after 6 are
                    // ignored.
                    for(int i = 0; i < chunks.length; i ++) {
                        if (!chunks[i].equals("")) {
                            switch (i) {
                                case 0:
                                    try {
                                        // The value is divided by 10000 before conversion, e.g.
                                        // "354125" becomes 35.4125. If it cannot be parsed, it is
                                        // logged and lat stays -999, so the row is dropped.
                                        entry.lat = FileNames.fromDegreeMinuteSecond(Double.parseDouble(chunks[i]) / 10000.0);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case 1:
                                    try {
                                        // An unparseable longitude is only logged; lon stays -999,
                                        // and the row is still kept if its latitude is valid.
                                        entry.lon = FileNames.fromDegreeMinuteSecond(Double.parseDouble(chunks[i]) / 10000.0);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case 2:
                                    entry.name = chunks[i];
                                    break;
                                case 3:
                                    try {
                                        // A rank or code that is not an integer is logged and left
                                        // at 0.
                                        entry.rank = Integer.parseInt(chunks[i]);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case 4:
                                    try {
                                        entry.code = Integer.parseInt(chunks[i]);
                                    } catch (Exception e) {
                                        Log.d("debug", "Invalid Integer");
                                    }
                                    break;
                                case 5:
                                    entry.prefecture = chunks[i];
                                    break;
                                case 6:
                                    entry.address = chunks[i];
                                    break;
                            }
                        }
                    }

                    // Only rows with a latitude of -90 or more reach the result.
                    if (entry.lat >= -90.0) {
                        FileNames.LatLon latLon = transformer.transformPoint(entry.lat, entry.lon, 1, 0);
                        entry.lat = latLon.lat;
                        entry.lon = latLon.lon;
                        result.add(entry);
                    }
                }
            }
        }
        // A reply that never contains the marker produces no callback at all. A marker with no
        // data rows produces an empty list.
        if (readName) {
            callback.onResult(result);
        }
    }

    /***
     * 地図の表示範囲内にある文字列を検索
     *
     * @param query 文字列
     * @param minLat 緯度の下限
     * @param maxLat 緯度の上限
     * @param minLon 経度の下限
     * @param maxLon 経度の上限
     * @param callback 受信結果を通知するコールバックへの参照
     */
    void search(String query, double minLat, double maxLat, double minLon, double maxLon, final ResultCallback<ArrayList<AddressResult>> callback) {
        // With no template, nothing is sent and the callback is never called.
        if (urlTemplate.equals("")) return;

        String searchString;
        try {
            // Uses form encoding in UTF-8, so spaces become '+' and reserved characters are
            // percent-encoded.
            searchString = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        String url = buildUrl(searchString, minLat, maxLat, minLon, maxLon);
		HttpGetTask task = new HttpGetTask();
		task.setCallback(createCallback(callback));
		task.execute(url);
    }

    private HttpGetTask.ResultCallback createCallback(final ResultCallback<ArrayList<AddressResult>> callback) {
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                // The reply is parsed first and then written to the debug log in full.
                parseResponse(result, callback);
                Log.d("debug", result);
            }
        };
    }

    /***
     * URLテンプレート設定
     *
     * @param val URLテンプレート文字列
     */
    void setUrlTemplate(String val) {
        // The field is set before save is called, so the save sees the new template.
        urlTemplate = val;
        SettingsStore.getInstance().save();
    }
}
