/*
 * Static lookup tables for a settings screen and its map drawing. Each set of Japanese choice
 * labels sits beside value arrays of the same length, so a chosen position i reads its label at
 * labels[i] and its number at values[i]. Sound choices join three arrays the same way: names,
 * Android raw resource ids and float durations. Two larger numeric tables, datumParams and
 * colorTable, start zero-filled and get their values only when initDatumParams and initColorTable
 * run, so each must be called before its table is read. No member here reads another, so keeping
 * paired arrays the same length and order rests entirely on how they are edited.
 */
package com.cyratix.superdem;

/**
 * Has only static members and declares no constructor, so Java supplies a public no-argument one,
 * and an instance carries no state of its own. Several fields are not final (auxTable, auxValue,
 * colorTable, levelThresholds, levelIndices, datumCount, datumParams). Even the final arrays can
 * have their elements overwritten, because final fixes only the reference.
 */
public class LookupTables {

    /**
     * Nothing in this class assigns auxTable, so it holds null until other code stores an array
     * there; indexing it before then throws NullPointerException.
     */
    public static int[][] auxTable;
    /**
     * Never written in this class; as a static int it starts at 0.
     */
    public static int auxValue;

    // 表示モード
    public static final String[] displayModeLabels = {"リスト表示", "全画面表示"};

    // 距離スケール
    public static final String[] distanceLabels = {"10m", "20m", "50m", "100m", "200m", "500m", "1km"};
    /**
     * Paired by index with distanceLabels just above, which also has seven entries. Label "500m"
     * at index 5 goes with 500 here, and "1km" at index 6 with 1000. Values are whole meters and
     * rise strictly, so reading the label and the number at the same index keeps them in
     * agreement.
     */
    public static final int[] scaleMeters = {10, 20, 50, 100, 200, 500, 1000};
    /**
     * Same seven values as scaleMeters, but a separate array object, so writing scaleMeters[0]
     * leaves this array unchanged. A step added to one of these copies needs the same step in the
     * others, and in distanceLabels, if they are to stay index-aligned.
     */
    public static final int[] scaleMetersAlt = {10, 20, 50, 100, 200, 500, 1000};
    /**
     * A third independent copy of the seven meter steps. Like the others it is final only as a
     * reference, so its elements can be reassigned at runtime without touching the other copies.
     */
    public static final int[] scaleMetersSecond = {10, 20, 50, 100, 200, 500, 1000};
    /**
     * Fourth copy, also seven entries. distanceScale further down holds the same numbers too, so
     * five arrays in this class currently agree element for element with distanceLabels.
     */
    public static final int[] scaleMetersThird = {10, 20, 50, 100, 200, 500, 1000};

    // 音の選択
    public static final String[] soundNames = {"チャイム", "サイレン", "ビーム", "カエル", "ベル",
        "ピロリロ", "クリア", "クローズ", "ビープ", "ピロンピロン", "バード", "ピピピ",
        "ブーブーブー", "レーザー", "マジック", "ブザー", "スペース"};

    /**
     * Holds the same 17 strings as soundNames, as a separate array object. Changing an element in
     * one of these four arrays does not change the others.
     */
    public static final String[] soundNamesAlt = {"チャイム", "サイレン", "ビーム", "カエル", "ベル",
        "ピロリロ", "クリア", "クローズ", "ビープ", "ピロンピロン", "バード", "ピピピ",
        "ブーブーブー", "レーザー", "マジック", "ブザー", "スペース"};

    /**
     * Third of the four identical 17-name arrays. Index 0 here, "チャイム", lines up with
     * soundResources[0] (R.raw.chaim) and soundDurations[0] (2.448f) only because all these arrays
     * keep the same order.
     */
    public static final String[] soundNamesExtra = {"チャイム", "サイレン", "ビーム", "カエル", "ベル",
        "ピロリロ", "クリア", "クローズ", "ビープ", "ピロンピロン", "バード", "ピピピ",
        "ブーブーブー", "レーザー", "マジック", "ブザー", "スペース"};

    /**
     * Fourth copy with the same 17 entries. Its last index, 16, "スペース", pairs with R.raw.skullout
     * and 0.8f, the last entries of soundResources and soundDurations.
     */
    public static final String[] soundNamesOther = {"チャイム", "サイレン", "ビーム", "カエル", "ベル",
        "ピロリロ", "クリア", "クローズ", "ビープ", "ピロンピロン", "バード", "ピピピ",
        "ブーブーブー", "レーザー", "マジック", "ブザー", "スペース"};

    /**
     * Eight labels paired by index with repeatCounts. The steps are uneven: index 5 reads "7回" and
     * maps to 7, not 6, so a count cannot be computed as index + 1 and has to be looked up.
     */
    public static final String[] repeatLabels = {"1回", "2回", "3回", "4回", "5回", "7回", "10回", "20回"};
    /**
     * Numeric counts behind repeatLabels, in the same order and ascending. Entries 0 to 4 happen
     * to equal index + 1, while entries 5, 6 and 7 jump to 7, 10 and 20.
     */
    public static final int[] repeatCounts = {1, 2, 3, 4, 5, 7, 10, 20};
    /**
     * Second array with the same eight counts, separate from repeatCounts. Changing one element
     * here leaves repeatCounts and repeatLabels as they were, so the agreement breaks only for
     * readers of this copy.
     */
    public static final int[] repeatCountsAlt = {1, 2, 3, 4, 5, 7, 10, 20};

    // 音声リソース
    public static final int[] soundResources = {
        R.raw.chaim, R.raw.silen, R.raw.machine, R.raw.flog, R.raw.bell,
        R.raw.alarm, R.raw.sweet1, R.raw.sweet2, R.raw.aircraft, R.raw.battery,
        R.raw.bird, R.raw.chime, R.raw.dudit, R.raw.laser, R.raw.magic,
        R.raw.nuclear, R.raw.skullout
    };

    /**
     * Has 17 entries, the same count as soundNames and soundResources. An index valid for one of
     * these three arrays is valid for the others, so a sound added to one needs an entry in all
     * three.
     */
    public static final float[] soundDurations = {
        2.448f, 0.89f, 0.524f, 2.77f, 2.972f, 1.347f, 0.735f, 1.09f, 0.62f, 1.5f,
        0.97f, 0.32f, 1.46f, 2.0f, 1.24f, 1.1f, 0.8f
    };

    /**
     * Holds the same seven meter values as scaleMeters and its copies, in the same order.
     * distanceLabels[i] therefore describes distanceScale[i] as well; for example, "100m" at index
     * 3 goes with 100.
     */
    public static final int[] distanceScale = {10, 20, 50, 100, 200, 500, 1000};

    // 時間間隔
    public static final String[] intervalLabels = {"5 分", "10分", "20分", "30分"};
    /**
     * Minutes paired by index with intervalLabels; both have four entries, so "30分" at index 3
     * goes with 30 and "5 分" at index 0 with 5.
     */
    public static final int[] intervalMinutes = {5, 10, 20, 30};

    // 座標フォーマット
    public static final String[] coordinateFormats = {"度分秒", "度分", "度", "UTM", "MGRS"};

    // 表示方向
    public static final String[] viewOrientations = {
            "ムービング(デフォルト)", "左側から(推奨)", "右側から", "正面から", "手前から",
            "北西から", "北東から", "南西から", "南東から", "北から", "南から", "西から", "東から"};

    // ズーム倍率
    public static final double[] zoomFactors = {0.5, 1.0, 1.2, 1.5, 2.0, 3.0, 4.0, 5.0};
    /**
     * Eight labels paired by index with zoomFactors above. Index 1, "なし(デフォルト)", goes with factor
     * 1.0, and index 0, "1/2倍", goes with 0.5, the only factor below 1.
     */
    public static final String[] magnificationLabels = {"1/2倍", "なし(デフォルト)", "1.2倍", "1.5倍", "2倍", "3倍", "4倍", "5倍"};

    // 距離
    public static final int[] distanceSteps = {1, 2, 5, 10, 20, 30, 50, 100, 150, 200, 300, 400, 500, 1000, 1500, 2000, 3000, 4000, 5000, 10000};
    /**
     * Twenty labels paired by index with distanceSteps. The labels switch from meters to
     * kilometers at index 13, so "1km" goes with 1000, "1.5km" at index 14 with 1500, and "10km"
     * at index 19 with 10000, the largest step. The numbers stay in meters throughout, so
     * converting units is left to the labels.
     */
    public static final String[] rangeLabels = {"1m", "2m", "5m", "10m", "20m", "30m", "50m", "100m", "150m", "200m", "300m", "400m", "500m", "1km", "1.5km", "2km", "3km", "4km", "5km", "10km"};

    // 時間間隔
    public static final int[] intervalSeconds = {60, 120, 180, 300, 600, 900, 1200, 1800, 3600};
    /**
     * Nine labels paired by index with intervalSeconds. Each label gives minutes, and each value
     * is those minutes times 60: "15分" at index 5 goes with 900, and the last, "1時間", with 3600
     * (60 × 60).
     */
    public static final String[] timeLabels = {"1分", "2分", "3分", "5分", "10分", "15分", "20分", "30分", "1時間"};

    // 情報表示項目
    public static final String[] infoItemLabels = {
            "なし", "時刻", "緯度経度", "衛星標高", "到着時間(ナビ)",
            "標高差", "残り距離(ナビ)", "方位", "速度", "ペース",
            "移動時間", "移動距離", "累積標高＋", "衛星精度", "トラック記録状態",
            "バッテリ残量", "UTM座標", "MGRS(UTMグリッド)", "最終目的地時間(ナビ)", "最終目的地距離(ナビ)",
            "登高速度"
    };
    /**
     * Holds each index of infoItemLabels (21 labels, 0 to 20) exactly once, so it reorders the
     * labels rather than picking a subset. Walking it in order yields labels 0 to 4, then 18, 5,
     * 6, 19, 7, 8, 9, 20, then 10 to 17. That puts "最終目的地時間(ナビ)" (18) right after "到着時間(ナビ)" (4),
     * "最終目的地距離(ナビ)" (19) after "残り距離(ナビ)" (6), and "登高速度" (20) after "ペース" (9). A label added to
     * infoItemLabels needs its index added here too, or no entry points to it.
     */
    public static final int[] infoItemOrder = {0, 1, 2, 3, 4, 18, 5, 6, 19, 7, 8, 9, 20, 10, 11, 12, 13, 14, 15, 16, 17};

    // 設定の分類
    public static final String[] mapTypeLabels = {
            "全般", "地図", "スーパー＋地図", "地理院地図(立体)", "その他地図", "GPSトラック",
            "GPSルート", "GPSポイント", "ナビ", "ナビ逸脱", "ナビ通過点", "ナビ到着",
            "音声案内", "断面図", "見通し", "3D", "ヘルプ"
    };

    // 設定タイプの説明
    public static final String[] settingsDescriptions = {
            "画面や動作に関する操作", "地図の表示に関する設定", "濃度や色の設定", "濃度や色の設定",
            "濃度や色の設定(地図ごとに記憶)", "表示と記録方法の設定", "表示の設定",
            "表示と地図上での表示設定", "ナビ情報の地図上への表示", "トラックナビの逸脱アラーム",
            "ルートナビの通過点アラーム", "目的地の到着アラーム", "ナビ時の案内のタイミングや間隔の設定",
            "表示の設定", "計算の設定", "表示の設定", "マニュアル"
    };

    // 色テーブル
    public static int[][] colorTable = new int[248][4];
    /**
     * Holds 248 names, one for each row of colorTable, matched by index. "赤" at 0 goes with row
     * (255, 0, 0), "シアン" at 149 with (0, 255, 255), "マゼンタ" at 204 with (255, 0, 255), and "くろ" at
     * 247 with (0, 0, 0). A name inserted here without a row inserted at the same place in
     * initColorTable shifts every later name onto another row's values.
     */
    public static final String[] paletteNames = {"赤", "青", "桃", "橙", "紫", "空", "緑", "白",
            "シェルピンク", "サーモンピンク", "にっけいいろ", "ポピーレッド", "トマトレッド", "えんたんいろ",
            "バーミリオン", "スカーレット", "チャイニーズレッド", "かきいろ", "おうに", "キャロットオレンジ", "きんあか",
            "シグナルレッド", "べにひ", "かばいろ", "べにかばいろ", "テラコッタ", "れんがいろ",
            "あかちゃ", "たいしゃ", "らくだいろ", "あかねいろ", "べにえびちゃ", "とびいろ",
            "あかさびいろ", "べんがらいろ", "ひわだいろ", "ちゃいろ", "はいちゃ", "えびちゃ",
            "さびいろ", "ブラウン", "くりいろ", "バーントアンバー", "くちばいろ", "ローアンバー",
            "うぐいすちゃ", "かっしょく", "ブロンズ", "つちいろ", "タン", "こはくいろ",
            "アンバー", "コルク", "おうどいろ", "カーキ", "イエローオーカー", "バフ", "きちゃ", "からしいろ",
            "マンダリンオレンジ", "マリーゴールド", "きんちゃ", "うこんいろ", "しゅいろ", "きあか",
            "だいだいいろ", "みかんいろ", "やまぶきいろ", "ゴールデンイエロー", "こうじいろ",
            "ネープルスイエロー", "こむぎいろ", "あんずいろ", "たまごいろ", "ブロンド", "ピーチ",
            "はだいろ", "エクルベージュ", "ベージュ", "レグホーン", "クリームイエロー",
            "かりやすいろ", "レモンイエロー", "カナリーイエロー", "きはだいろ", "ひまわりいろ", "き",
            "イエロー", "ちゅうき", "ひわいろ", "まっちゃいろ", "オリーブ", "オリーブドラブ",
            "うぐいすいろ", "みるいろ", "すないろ", "オリーブグリーン", "ちとせみどり", "くさいろ",
            "こけいろ", "アイビーグリーン", "ときわいろ", "ふかみどり", "ボトルグリーン", "まつばいろ",
            "ろくしょういろ", "ビリジアン", "フォレストグリーン", "リーフグリーン", "わかくさいろ",
            "マラカイトグリーン", "きみどり", "シャトルーズグリーン", "もえぎ", "グリーン", "エメラルドグリーン",
            "コバルトグリーン", "わかばいろ", "アップルグリーン", "わかたけいろ", "ミントグリーン",
            "びゃくろく", "みずいろ", "ベビーブルー", "びゃくぐん", "かめのぞき", "ホリゾンブルー",
            "せいじいろ", "あおたけいろ", "しんばしいろ", "シーグリーン", "ナイルブルー", "ターコイズブルー",
            "ピーコックブルー", "あおみどり", "あさぎ", "さびあさぎ", "みずあさぎ", "なんどいろ",
            "セルリアンブルー", "サックスブルー", "ビリヤードグリーン", "もえぎいろ", "ミクいろ", "マリンブルー",
            "てついろ", "あいねず", "あいいろ", "はなだいろ", "シアン", "ブルー", "つゆくさいろ",
            "わすれなぐさいろ", "ふじいろ", "ラベンダー", "ウィスタリア", "ふじむらさき", "ヒヤシンス",
            "ふじなんど", "ヘリオトロープ", "ぐんじょういろ", "かきつばたいろ", "ウルトラマリン",
            "ききょういろ", "パンジー", "バイオレット", "すみれいろ", "あおむらさき",
            "コバルトブルー", "るりいろ", "オリエンタルブルー", "るりこん", "こんあい", "しょうぶいろ", "えどむらさき",
            "こいあい", "てつこん", "こんじょう", "プルシアンブルー", "こんいろ", "ネイビーブルー", "はとばいろ", "なすこん",
            "しこん", "こだいむらさき", "モーブ", "ぼたんいろ", "パープル", "あやめいろ",
            "オーキッド", "ライラック", "ときいろ", "ローズピンク", "ピンク", "こうばいいろ", "さんごいろ",
            "オールドローズ", "コーラルレッド", "あかむらさき", "つつじいろ", "チェリーピンク",
            "ローズレッド", "ばらいろ", "からくれない", "マゼンタ",
            "ルビーレッド", "ストロベリー", "べにいろ", "カーマイン", "べにあか",
            "コチニールレッド", "ワインレッド", "えんじ", "マルーン", "ココアブラウン",
            "あずきいろ", "すおう", "バーガンディー", "ボルドー", "ごふんいろ", "スノーホワイト",
            "さくらいろ", "ベビーピンク", "きなりいろ", "ネールピンク", "ぞうげいろ",
            "スカイグレイ", "パールグレイ", "ぎんねず", "ちゃねず", "アッシュグレイ", "ローズグレイ",
            "ねずみいろ", "りきゅうねず",
            "はいいろ", "なまりいろ", "スチールグレイ", "かちいろ", "すすたけいろ", "こげちゃ",
            "スレートグレイ", "セピア", "チャコールグレイ", "くろちゃ", "すみ", "ミッドナイトブルー",
            "てつぐろ", "くろ"
    };

    // 濃度の段階
    public static int[] levelThresholds = {13, 26, 38, 51, 64, 77, 89, 102, 115, 128, 140, 160, 166, 180, 191, 210, 217, 230, 242, 255};
    /**
     * Indices into levelThresholds and densityLabels, which both have 20 entries (0 to 19); every
     * value here falls in that range and the values ascend. Entry 0 picks index 4: threshold 64,
     * which is 25% of 255 (63.75) rounded up, and label "濃度 25%". Entry 6 picks index 19:
     * threshold 255 and "濃度 100%". levelThresholds itself rises strictly from 13 to 255.
     */
    public static int[] levelIndices = {4, 9, 11, 13, 15, 17, 19};
    /**
     * Twenty labels in 5% steps, paired by index with levelThresholds; index i reads (i + 1) × 5
     * percent. For example, index 9 is "濃度 50%" with threshold 128, and index 19 is "濃度 100%" with
     * 255.
     */
    public static final String[] densityLabels = {"濃度  5%", "濃度 10%", "濃度 15%", "濃度 20%", "濃度 25%", "濃度 30%", "濃度 35%",
            "濃度 40%", "濃度 45%", "濃度 50%", "濃度 55%", "濃度 60%", "濃度 65%", "濃度 70%", "濃度 75%",
            "濃度 80%", "濃度 85%", "濃度 90%", "濃度 95%", "濃度 100%"};

    // 測地系パラメータ
    public static int datumCount = 129;
    /**
     * 129 rows of six doubles, all 0.0 until initDatumParams runs. The row count is the literal
     * 129, not datumCount, so changing datumCount neither grows nor shrinks this array; the two
     * agree only because both say 129. The field is not final, so if other code replaces it with
     * an array of fewer than 129 rows or fewer than six columns, initDatumParams throws
     * ArrayIndexOutOfBoundsException at the first missing slot.
     */
    public static double[][] datumParams = new double[129][6];

    /**
     * Assigns all six columns of rows 0 to 128 with straight-line stores, one block per row, and
     * reads nothing. Its result therefore does not depend on prior state, and running it again
     * restores any value other code overwrote. Rows are written in index order but are not sorted
     * by column 0, and column 0 repeats: 121.0 in rows 0, 2 and 128; 78.0 in rows 4 and 83 to 85;
     * 0.0 in rows 8 to 10. So a column 0 value can match several rows. The method is public, so
     * callers outside the package can run it.
     */
    public static void initDatumParams() {
        // Row 0 sets column 0 to 121.0 and the other five columns to 0.0; row 2 holds exactly the
        // same six values.
        datumParams[0][0] = 121.0;
        datumParams[0][1] = 0.0;
        datumParams[0][2] = 0.0;
        datumParams[0][3] = 0.0;
        datumParams[0][4] = 0.0;
        datumParams[0][5] = 0.0;

        // Row 1 shares column 0 (116.0) and the column 4/5 pair (-739.845, -1.0037483E-5) with row
        // 127. It differs in columns 1 to 3: 146, -507, -681 here against 128, -481, -664 there.
        datumParams[1][0] = 116.0;
        datumParams[1][1] = 146.0;
        datumParams[1][2] = -507.0;
        datumParams[1][3] = -681.0;
        datumParams[1][4] = -739.845;
        datumParams[1][5] = -1.0037483E-5;

        datumParams[2][0] = 121.0;
        datumParams[2][1] = 0.0;
        datumParams[2][2] = 0.0;
        datumParams[2][3] = 0.0;
        datumParams[2][4] = 0.0;
        datumParams[2][5] = 0.0;

        // Row 3 uses the column 4/5 pair 69.4 and 3.7264639E-5. The same pair recurs in rows 25,
        // 32, 48, 64, 67, 68, 75 to 82, 96 and 104.
        datumParams[3][0] = 73.0;
        datumParams[3][1] = 8.0;
        datumParams[3][2] = -160.0;
        datumParams[3][3] = -176.0;
        datumParams[3][4] = 69.4;
        datumParams[3][5] = 3.7264639E-5;

        // Row 4 is 78.0 followed by five zeros. Rows 83, 84 and 85 repeat it exactly, so four rows
        // of the table hold identical data.
        datumParams[4][0] = 78.0;
        datumParams[4][1] = 0.0;
        datumParams[4][2] = 0.0;
        datumParams[4][3] = 0.0;
        datumParams[4][4] = 0.0;
        datumParams[4][5] = 0.0;

        // Rows 5 and 6 both end with 251.0 and 1.4192702E-5, the column 4/5 pair that appears in
        // more rows than any other. They differ by at most 2 in columns 1 to 3 (87/86, 98/98,
        // 121/119), and their column 0 values are 33.0 and 34.0.
        datumParams[5][0] = 33.0;
        datumParams[5][1] = 87.0;
        datumParams[5][2] = 98.0;
        datumParams[5][3] = 121.0;
        datumParams[5][4] = 251.0;
        datumParams[5][5] = 1.4192702E-5;

        datumParams[6][0] = 34.0;
        datumParams[6][1] = 86.0;
        datumParams[6][2] = 98.0;
        datumParams[6][3] = 119.0;
        datumParams[6][4] = 251.0;
        datumParams[6][5] = 1.4192702E-5;

        datumParams[7][0] = 10.0;
        datumParams[7][1] = -124.0;
        datumParams[7][2] = 234.0;
        datumParams[7][3] = 25.0;
        datumParams[7][4] = 251.0;
        datumParams[7][5] = 1.4192702E-5;

        // Rows 8, 9 and 10 all carry 0.0 in column 0 and the pair 112.145, 5.4750714E-5 in columns
        // 4 and 5; only columns 1 to 3 tell them apart.
        datumParams[8][0] = 0.0;
        datumParams[8][1] = 166.0;
        datumParams[8][2] = 15.0;
        datumParams[8][3] = -204.0;
        datumParams[8][4] = 112.145;
        datumParams[8][5] = 5.4750714E-5;

        datumParams[9][0] = 0.0;
        datumParams[9][1] = 123.0;
        datumParams[9][2] = 20.0;
        datumParams[9][3] = -220.0;
        datumParams[9][4] = 112.145;
        datumParams[9][5] = 5.4750714E-5;

        datumParams[10][0] = 0.0;
        datumParams[10][1] = 128.0;
        datumParams[10][2] = 18.0;
        datumParams[10][3] = -224.0;
        datumParams[10][4] = 112.145;
        datumParams[10][5] = 5.4750714E-5;

        // Column 5 is -4.80795E-7 here and also in rows 95 and 118, yet column 4 differs in each
        // (108.0, 63.0, 18.0). So column 5 is not fixed by column 4 and cannot be derived from it.
        datumParams[11][0] = 1.0;
        datumParams[11][1] = 43.0;
        datumParams[11][2] = 163.0;
        datumParams[11][3] = -45.0;
        datumParams[11][4] = 108.0;
        datumParams[11][5] = -4.80795E-7;

        // From row 11, column 0 counts up by 1.0 per row (1.0, 2.0, 3.0 …) to 9.0 at row 19, then
        // jumps to 11.0 at row 20. The value 10.0 sits earlier, at row 7, so column 0 is not the
        // row index minus a fixed offset.
        datumParams[12][0] = 2.0;
        datumParams[12][1] = 150.0;
        datumParams[12][2] = 251.0;
        datumParams[12][3] = 2.0;
        datumParams[12][4] = 251.0;
        datumParams[12][5] = 1.4192702E-5;

        // Row 13 shares 23.0 and 8.1204E-8 in columns 4 and 5 with rows 20, 21 and 111. Row 57 has
        // the same 23.0 in column 4 but 1.126821E-7 in column 5.
        datumParams[13][0] = 3.0;
        datumParams[13][1] = 491.0;
        datumParams[13][2] = 22.0;
        datumParams[13][3] = -435.0;
        datumParams[13][4] = 23.0;
        datumParams[13][5] = 8.1204E-8;

        datumParams[14][0] = 4.0;
        datumParams[14][1] = 143.0;
        datumParams[14][2] = 90.0;
        datumParams[14][3] = 294.0;
        datumParams[14][4] = 112.145;
        datumParams[14][5] = 5.4750714E-5;

        datumParams[15][0] = 5.0;
        datumParams[15][1] = 160.0;
        datumParams[15][2] = 8.0;
        datumParams[15][3] = 300.0;
        datumParams[15][4] = 112.145;
        datumParams[15][5] = 5.4750714E-5;

        datumParams[16][0] = 6.0;
        datumParams[16][1] = 207.0;
        datumParams[16][2] = -107.0;
        datumParams[16][3] = -52.0;
        datumParams[16][4] = 251.0;
        datumParams[16][5] = 1.4192702E-5;

        datumParams[17][0] = 7.0;
        datumParams[17][1] = -114.0;
        datumParams[17][2] = 116.0;
        datumParams[17][3] = 333.0;
        datumParams[17][4] = 251.0;
        datumParams[17][5] = 1.4192702E-5;

        datumParams[18][0] = 8.0;
        datumParams[18][1] = -145.0;
        datumParams[18][2] = -75.0;
        datumParams[18][3] = 272.0;
        datumParams[18][4] = 251.0;
        datumParams[18][5] = 1.4192702E-5;

        datumParams[19][0] = 9.0;
        datumParams[19][1] = 320.0;
        datumParams[19][2] = -550.0;
        datumParams[19][3] = 494.0;
        datumParams[19][4] = 251.0;
        datumParams[19][5] = 1.4192702E-5;

        // Rows 20 and 21 differ only by 1 in columns 0, 1 and 3 (11/12, 133/134, -148/-149);
        // column 2 and columns 4 to 5 match.
        datumParams[20][0] = 11.0;
        datumParams[20][1] = 133.0;
        datumParams[20][2] = 48.0;
        datumParams[20][3] = -148.0;
        datumParams[20][4] = 23.0;
        datumParams[20][5] = 8.1204E-8;

        datumParams[21][0] = 12.0;
        datumParams[21][1] = 134.0;
        datumParams[21][2] = 48.0;
        datumParams[21][3] = -149.0;
        datumParams[21][4] = 23.0;
        datumParams[21][5] = 8.1204E-8;

        datumParams[22][0] = 13.0;
        datumParams[22][1] = -596.0;
        datumParams[22][2] = -87.0;
        datumParams[22][3] = -473.0;
        datumParams[22][4] = -739.845;
        datumParams[22][5] = -1.0037483E-5;

        datumParams[23][0] = 14.0;
        datumParams[23][1] = 55.0;
        datumParams[23][2] = -49.0;
        datumParams[23][3] = 158.0;
        datumParams[23][4] = 251.0;
        datumParams[23][5] = 1.4192702E-5;

        datumParams[24][0] = 15.0;
        datumParams[24][1] = 127.0;
        datumParams[24][2] = 769.0;
        datumParams[24][3] = -472.0;
        datumParams[24][4] = 251.0;
        datumParams[24][5] = 1.4192702E-5;

        datumParams[25][0] = 16.0;
        datumParams[25][1] = 73.0;
        datumParams[25][2] = -213.0;
        datumParams[25][3] = -296.0;
        datumParams[25][4] = 69.4;
        datumParams[25][5] = 3.7264639E-5;

        datumParams[26][0] = 17.0;
        datumParams[26][1] = -307.0;
        datumParams[26][2] = -304.0;
        datumParams[26][3] = 318.0;
        datumParams[26][4] = 251.0;
        datumParams[26][5] = 1.4192702E-5;

        datumParams[27][0] = 18.0;
        datumParams[27][1] = 384.0;
        datumParams[27][2] = -664.0;
        datumParams[27][3] = 48.0;
        datumParams[27][4] = -739.845;
        datumParams[27][5] = -1.0037483E-5;

        datumParams[28][0] = 19.0;
        datumParams[28][1] = 104.0;
        datumParams[28][2] = 129.0;
        datumParams[28][3] = -239.0;
        datumParams[28][4] = 251.0;
        datumParams[28][5] = 1.4192702E-5;

        datumParams[29][0] = 20.0;
        datumParams[29][1] = 148.0;
        datumParams[29][2] = -136.0;
        datumParams[29][3] = -90.0;
        datumParams[29][4] = 251.0;
        datumParams[29][5] = 1.4192702E-5;

        datumParams[30][0] = 21.0;
        datumParams[30][1] = -298.0;
        datumParams[30][2] = 304.0;
        datumParams[30][3] = 375.0;
        datumParams[30][4] = 251.0;
        datumParams[30][5] = 1.4192702E-5;

        datumParams[31][0] = 22.0;
        datumParams[31][1] = 136.0;
        datumParams[31][2] = 108.0;
        datumParams[31][3] = 292.0;
        datumParams[31][4] = 112.145;
        datumParams[31][5] = 5.4750714E-5;

        datumParams[32][0] = 23.0;
        datumParams[32][1] = 2.0;
        datumParams[32][2] = -150.0;
        datumParams[32][3] = -181.0;
        datumParams[32][4] = 69.4;
        datumParams[32][5] = 3.7264639E-5;

        datumParams[33][0] = 24.0;
        datumParams[33][1] = 263.0;
        datumParams[33][2] = -6.0;
        datumParams[33][3] = -431.0;
        datumParams[33][4] = 112.145;
        datumParams[33][5] = 5.4750714E-5;

        datumParams[34][0] = 25.0;
        datumParams[34][1] = -674.0;
        datumParams[34][2] = -15.0;
        datumParams[34][3] = -405.0;
        datumParams[34][4] = -739.845;
        datumParams[34][5] = -1.003748E-5;

        datumParams[35][0] = 26.0;
        datumParams[35][1] = -175.0;
        datumParams[35][2] = 38.0;
        datumParams[35][3] = -113.0;
        datumParams[35][4] = 251.0;
        datumParams[35][5] = 1.4192702E-5;

        datumParams[36][0] = 27.0;
        datumParams[36][1] = 134.0;
        datumParams[36][2] = -229.0;
        datumParams[36][3] = 29.0;
        datumParams[36][4] = 251.0;
        datumParams[36][5] = 1.4192702E-5;

        datumParams[37][0] = 28.0;
        datumParams[37][1] = 206.0;
        datumParams[37][2] = -172.0;
        datumParams[37][3] = 6.0;
        datumParams[37][4] = 251.0;
        datumParams[37][5] = 1.4192702E-5;

        // Row 38 is the only row with -1033.0 in column 4, paired with -1.947733E-6 in column 5.
        datumParams[38][0] = 29.0;
        datumParams[38][1] = -662.0;
        datumParams[38][2] = -18.0;
        datumParams[38][3] = -734.0;
        datumParams[38][4] = -1033.0;
        datumParams[38][5] = -1.947733E-6;

        datumParams[39][0] = 30.0;
        datumParams[39][1] = 377.0;
        datumParams[39][2] = -681.0;
        datumParams[39][3] = 50.0;
        datumParams[39][4] = -739.845;
        datumParams[39][5] = -1.0037483E-5;

        datumParams[40][0] = 31.0;
        datumParams[40][1] = -230.0;
        datumParams[40][2] = 199.0;
        datumParams[40][3] = 752.0;
        datumParams[40][4] = 251.0;
        datumParams[40][5] = 1.4192702E-5;

        datumParams[41][0] = 32.0;
        datumParams[41][1] = -221.0;
        datumParams[41][2] = -147.0;
        datumParams[41][3] = -111.0;
        datumParams[41][4] = 251.0;
        datumParams[41][5] = 1.4192702E-5;

        // Column 0 does not follow row order here: row 42 holds 35.0, row 43 jumps to 93.0, and
        // row 44 returns to 36.0. Moving a block therefore changes which row index carries a given
        // column 0 value.
        datumParams[42][0] = 35.0;
        datumParams[42][1] = 78.0;
        datumParams[42][2] = 231.0;
        datumParams[42][3] = 97.0;
        datumParams[42][4] = 251.0;
        datumParams[42][5] = 1.4192702E-5;

        // Rows 43 and 58 share -1.1960023E-5 in column 5 but have different column 4 values
        // (-573.604 and -796.811).
        datumParams[43][0] = 93.0;
        datumParams[43][1] = -375.0;
        datumParams[43][2] = 111.0;
        datumParams[43][3] = -431.0;
        datumParams[43][4] = -573.604;
        datumParams[43][5] = -1.1960023E-5;

        datumParams[44][0] = 36.0;
        datumParams[44][1] = 403.0;
        datumParams[44][2] = -684.0;
        datumParams[44][3] = -41.0;
        datumParams[44][4] = -739.845;
        datumParams[44][5] = -1.0037483E-5;

        datumParams[45][0] = 37.0;
        datumParams[45][1] = 133.0;
        datumParams[45][2] = 321.0;
        datumParams[45][3] = -50.0;
        datumParams[45][4] = 251.0;
        datumParams[45][5] = 1.4192702E-5;

        datumParams[46][0] = 38.0;
        datumParams[46][1] = -84.0;
        datumParams[46][2] = 22.0;
        datumParams[46][3] = -209.0;
        datumParams[46][4] = 251.0;
        datumParams[46][5] = 1.4192702E-5;

        // Row 47 has 0.0 in column 4 but a nonzero column 5 of 1.643484E-11, the smallest nonzero
        // magnitude in that column.
        datumParams[47][0] = 39.0;
        datumParams[47][1] = -200.0;
        datumParams[47][2] = 75.0;
        datumParams[47][3] = 246.0;
        datumParams[47][4] = 0.0;
        datumParams[47][5] = 1.643484E-11;

        datumParams[48][0] = 40.0;
        datumParams[48][1] = 100.0;
        datumParams[48][2] = 248.0;
        datumParams[48][3] = -259.0;
        datumParams[48][4] = 69.4;
        datumParams[48][5] = 3.7264639E-5;

        datumParams[49][0] = 41.0;
        datumParams[49][1] = -252.0;
        datumParams[49][2] = 209.0;
        datumParams[49][3] = 751.0;
        datumParams[49][4] = 251.0;
        datumParams[49][5] = 1.4192702E-5;

        datumParams[50][0] = 42.0;
        datumParams[50][1] = 333.0;
        datumParams[50][2] = 222.0;
        datumParams[50][3] = -114.0;
        datumParams[50][4] = 251.0;
        datumParams[50][5] = 1.4192702E-5;

        datumParams[51][0] = 43.0;
        datumParams[51][1] = 73.0;
        datumParams[51][2] = -46.0;
        datumParams[51][3] = 86.0;
        datumParams[51][4] = 251.0;
        datumParams[51][5] = 1.4192702E-5;

        datumParams[52][0] = 44.0;
        datumParams[52][1] = 156.0;
        datumParams[52][2] = 271.0;
        datumParams[52][3] = 189.0;
        datumParams[52][4] = 251.0;
        datumParams[52][5] = 1.4192702E-5;

        datumParams[53][0] = 45.0;
        datumParams[53][1] = 634.0;
        datumParams[53][2] = 549.0;
        datumParams[53][3] = 201.0;
        datumParams[53][4] = 251.0;
        datumParams[53][5] = 1.4192702E-5;

        // Rows 54, 55 and 56 hold column 0 values 48.0, 46.0 and 47.0, out of ascending order. All
        // three, like rows 61 and 120, pair -860.655 with -2.8361368E-5.
        datumParams[54][0] = 48.0;
        datumParams[54][1] = -214.0;
        datumParams[54][2] = -836.0;
        datumParams[54][3] = -303.0;
        datumParams[54][4] = -860.655;
        datumParams[54][5] = -2.8361368E-5;

        datumParams[55][0] = 46.0;
        datumParams[55][1] = -289.0;
        datumParams[55][2] = -734.0;
        datumParams[55][3] = -257.0;
        datumParams[55][4] = -860.655;
        datumParams[55][5] = -2.8361368E-5;

        datumParams[56][0] = 47.0;
        datumParams[56][1] = -173.0;
        datumParams[56][2] = -750.0;
        datumParams[56][3] = -264.0;
        datumParams[56][4] = -860.655;
        datumParams[56][5] = -2.8361368E-5;

        datumParams[57][0] = 49.0;
        datumParams[57][1] = 3.0;
        datumParams[57][2] = -15.0;
        datumParams[57][3] = 0.0;
        datumParams[57][4] = 23.0;
        datumParams[57][5] = 1.126821E-7;

        datumParams[58][0] = 50.0;
        datumParams[58][1] = -506.0;
        datumParams[58][2] = 122.0;
        datumParams[58][3] = -611.0;
        datumParams[58][4] = -796.811;
        datumParams[58][5] = -1.1960023E-5;

        datumParams[59][0] = 51.0;
        datumParams[59][1] = -208.0;
        datumParams[59][2] = 435.0;
        datumParams[59][3] = 229.0;
        datumParams[59][4] = 251.0;
        datumParams[59][5] = 1.4192702E-5;

        datumParams[60][0] = 52.0;
        datumParams[60][1] = -191.0;
        datumParams[60][2] = 77.0;
        datumParams[60][3] = 204.0;
        datumParams[60][4] = 251.0;
        datumParams[60][5] = 1.4192702E-5;

        datumParams[61][0] = 53.0;
        datumParams[61][1] = 97.0;
        datumParams[61][2] = -787.0;
        datumParams[61][3] = -86.0;
        datumParams[61][4] = -860.655;
        datumParams[61][5] = -2.8361368E-5;

        datumParams[62][0] = 54.0;
        datumParams[62][1] = -145.0;
        datumParams[62][2] = 187.0;
        datumParams[62][3] = -103.0;
        datumParams[62][4] = 251.0;
        datumParams[62][5] = 1.4192702E-5;

        // Row 63 shares column 5 (-2.8361368E-5) with the -860.655 rows but has -832.937 in column
        // 4.
        datumParams[63][0] = 55.0;
        datumParams[63][1] = 11.0;
        datumParams[63][2] = -851.0;
        datumParams[63][3] = -5.0;
        datumParams[63][4] = -832.937;
        datumParams[63][5] = -2.8361368E-5;

        datumParams[64][0] = 56.0;
        datumParams[64][1] = -42.0;
        datumParams[64][2] = -124.0;
        datumParams[64][3] = -147.0;
        datumParams[64][4] = 69.4;
        datumParams[64][5] = 3.7264639E-5;

        // Row 65 carries column 0 value 202.0, one of four rows (65, 89, 110, 112) with column 0
        // above 200. Its column 3, 1262.0, is the largest value anywhere in columns 1 to 3.
        datumParams[65][0] = 202.0;
        datumParams[65][1] = -94.0;
        datumParams[65][2] = 948.0;
        datumParams[65][3] = 1262.0;
        datumParams[65][4] = 251.0;
        datumParams[65][5] = 1.4192702E-5;

        datumParams[66][0] = 57.0;
        datumParams[66][1] = 90.0;
        datumParams[66][2] = -40.0;
        datumParams[66][3] = -88.0;
        datumParams[66][4] = 112.145;
        datumParams[66][5] = 5.4750714E-5;

        // Rows 67 and 68 share column 1 (133.0), the 69.4 pair in columns 4 and 5, and adjacent
        // column 0 values 58.0 and 59.0. They differ in columns 2 and 3 (77/79, 51/72).
        datumParams[67][0] = 58.0;
        datumParams[67][1] = 133.0;
        datumParams[67][2] = 77.0;
        datumParams[67][3] = 51.0;
        datumParams[67][4] = 69.4;
        datumParams[67][5] = 3.7264639E-5;

        datumParams[68][0] = 59.0;
        datumParams[68][1] = 133.0;
        datumParams[68][2] = 79.0;
        datumParams[68][3] = 72.0;
        datumParams[68][4] = 69.4;
        datumParams[68][5] = 3.7264639E-5;

        datumParams[69][0] = 61.0;
        datumParams[69][1] = -41.0;
        datumParams[69][2] = 220.0;
        datumParams[69][3] = 134.0;
        datumParams[69][4] = 112.145;
        datumParams[69][5] = 5.4750714E-5;

        datumParams[70][0] = 62.0;
        datumParams[70][1] = 289.0;
        datumParams[70][2] = 124.0;
        datumParams[70][3] = -60.0;
        datumParams[70][4] = 251.0;
        datumParams[70][5] = 1.4192702E-5;

        datumParams[71][0] = 63.0;
        datumParams[71][1] = -639.0;
        datumParams[71][2] = -405.0;
        datumParams[71][3] = -60.0;
        datumParams[71][4] = -739.845;
        datumParams[71][5] = -1.0037483E-5;

        datumParams[72][0] = 64.0;
        datumParams[72][1] = -31.0;
        datumParams[72][2] = -146.0;
        datumParams[72][3] = -47.0;
        datumParams[72][4] = 112.145;
        datumParams[72][5] = 5.4750714E-5;

        // Row 73 holds the most negative value in columns 1 to 3, -1227.0 in column 3, alongside
        // -912.0 in column 1.
        datumParams[73][0] = 65.0;
        datumParams[73][1] = -912.0;
        datumParams[73][2] = 58.0;
        datumParams[73][3] = -1227.0;
        datumParams[73][4] = 251.0;
        datumParams[73][5] = 1.4192702E-5;

        datumParams[74][0] = 66.0;
        datumParams[74][1] = 92.0;
        datumParams[74][2] = 93.0;
        datumParams[74][3] = -122.0;
        datumParams[74][4] = 112.145;
        datumParams[74][5] = 5.4750714E-5;

        datumParams[75][0] = 67.0;
        datumParams[75][1] = 5.0;
        datumParams[75][2] = -135.0;
        datumParams[75][3] = -172.0;
        datumParams[75][4] = 69.4;
        datumParams[75][5] = 3.7264639E-5;

        datumParams[76][0] = 69.0;
        datumParams[76][1] = 10.0;
        datumParams[76][2] = -158.0;
        datumParams[76][3] = -187.0;
        datumParams[76][4] = 69.4;
        datumParams[76][5] = 3.7264639E-5;

        // Rows 77 and 78 both have 0.0 and -125.0 in columns 1 and 2 and the 69.4 pair. They
        // differ in column 3 (-194 against -201) and column 0 (72.0 against 70.0).
        datumParams[77][0] = 72.0;
        datumParams[77][1] = 0.0;
        datumParams[77][2] = -125.0;
        datumParams[77][3] = -194.0;
        datumParams[77][4] = 69.4;
        datumParams[77][5] = 3.7264639E-5;

        datumParams[78][0] = 70.0;
        datumParams[78][1] = 0.0;
        datumParams[78][2] = -125.0;
        datumParams[78][3] = -201.0;
        datumParams[78][4] = 69.4;
        datumParams[78][5] = 3.7264639E-5;

        // Rows 79 and 80 match in columns 2 to 5 (-152, -178, 69.4, 3.7264639E-5) and differ only
        // in column 1 (7 against 9) and column 0 (74.0 against 71.0).
        datumParams[79][0] = 74.0;
        datumParams[79][1] = 7.0;
        datumParams[79][2] = -152.0;
        datumParams[79][3] = -178.0;
        datumParams[79][4] = 69.4;
        datumParams[79][5] = 3.7264639E-5;

        datumParams[80][0] = 71.0;
        datumParams[80][1] = 9.0;
        datumParams[80][2] = -152.0;
        datumParams[80][3] = -178.0;
        datumParams[80][4] = 69.4;
        datumParams[80][5] = 3.7264639E-5;

        datumParams[81][0] = 75.0;
        datumParams[81][1] = -11.0;
        datumParams[81][2] = -114.0;
        datumParams[81][3] = -195.0;
        datumParams[81][4] = 69.4;
        datumParams[81][5] = 3.7264639E-5;

        datumParams[82][0] = 76.0;
        datumParams[82][1] = 12.0;
        datumParams[82][2] = -130.0;
        datumParams[82][3] = -190.0;
        datumParams[82][4] = 69.4;
        datumParams[82][5] = 3.7264639E-5;

        // Rows 83 to 85 repeat row 4 value for value; editing one copy does not update the others.
        datumParams[83][0] = 78.0;
        datumParams[83][1] = 0.0;
        datumParams[83][2] = 0.0;
        datumParams[83][3] = 0.0;
        datumParams[83][4] = 0.0;
        datumParams[83][5] = 0.0;

        datumParams[84][0] = 78.0;
        datumParams[84][1] = 0.0;
        datumParams[84][2] = 0.0;
        datumParams[84][3] = 0.0;
        datumParams[84][4] = 0.0;
        datumParams[84][5] = 0.0;

        datumParams[85][0] = 78.0;
        datumParams[85][1] = 0.0;
        datumParams[85][2] = 0.0;
        datumParams[85][3] = 0.0;
        datumParams[85][4] = 0.0;
        datumParams[85][5] = 0.0;

        datumParams[86][0] = 79.0;
        datumParams[86][1] = 247.0;
        datumParams[86][2] = 148.0;
        datumParams[86][3] = -369.0;
        datumParams[86][4] = 112.145;
        datumParams[86][5] = 5.4750714E-5;

        datumParams[87][0] = 81.0;
        datumParams[87][1] = 249.0;
        datumParams[87][2] = 156.0;
        datumParams[87][3] = -381.0;
        datumParams[87][4] = 112.145;
        datumParams[87][5] = 5.4750714E-5;

        datumParams[88][0] = 80.0;
        datumParams[88][1] = 231.0;
        datumParams[88][2] = 196.0;
        datumParams[88][3] = -482.0;
        datumParams[88][4] = 112.145;
        datumParams[88][5] = 5.4750714E-5;

        // Columns 1 to 5 of row 89 (-616, -97, 251, -653.135, -1.0037483E-5) equal those of row
        // 109; only column 0 differs, 203.0 against 109.0.
        datumParams[89][0] = 203.0;
        datumParams[89][1] = -616.0;
        datumParams[89][2] = -97.0;
        datumParams[89][3] = 251.0;
        datumParams[89][4] = -653.135;
        datumParams[89][5] = -1.0037483E-5;

        datumParams[90][0] = 82.0;
        datumParams[90][1] = 2.0;
        datumParams[90][2] = -374.0;
        datumParams[90][3] = -172.0;
        datumParams[90][4] = 251.0;
        datumParams[90][5] = 1.4192702E-5;

        datumParams[91][0] = 83.0;
        datumParams[91][1] = -578.0;
        datumParams[91][2] = -14.0;
        datumParams[91][3] = -459.0;
        datumParams[91][4] = -739.845;
        datumParams[91][5] = -1.0037483E-5;

        datumParams[92][0] = 84.0;
        datumParams[92][1] = 168.0;
        datumParams[92][2] = 60.0;
        datumParams[92][3] = -320.0;
        datumParams[92][4] = 112.145;
        datumParams[92][5] = 5.4750714E-5;

        datumParams[93][0] = 85.0;
        datumParams[93][1] = 262.0;
        datumParams[93][2] = -75.0;
        datumParams[93][3] = -250.0;
        datumParams[93][4] = 251.0;
        datumParams[93][5] = 1.4192702E-5;

        datumParams[94][0] = 86.0;
        datumParams[94][1] = 425.0;
        datumParams[94][2] = 169.0;
        datumParams[94][3] = -81.0;
        datumParams[94][4] = 251.0;
        datumParams[94][5] = 1.4192702E-5;

        datumParams[95][0] = 87.0;
        datumParams[95][1] = 130.0;
        datumParams[95][2] = -110.0;
        datumParams[95][3] = 13.0;
        datumParams[95][4] = 63.0;
        datumParams[95][5] = -4.80795E-7;

        datumParams[96][0] = 90.0;
        datumParams[96][1] = -61.0;
        datumParams[96][2] = 285.0;
        datumParams[96][3] = 181.0;
        datumParams[96][4] = 69.4;
        datumParams[96][5] = 3.7264639E-5;

        datumParams[97][0] = 92.0;
        datumParams[97][1] = 346.0;
        datumParams[97][2] = 1.0;
        datumParams[97][3] = -224.0;
        datumParams[97][4] = 112.145;
        datumParams[97][5] = 5.4750714E-5;

        datumParams[98][0] = 94.0;
        datumParams[98][1] = 307.0;
        datumParams[98][2] = 92.0;
        datumParams[98][3] = -127.0;
        datumParams[98][4] = 251.0;
        datumParams[98][5] = 1.4192702E-5;

        datumParams[99][0] = 95.0;
        datumParams[99][1] = -185.0;
        datumParams[99][2] = -165.0;
        datumParams[99][3] = -42.0;
        datumParams[99][4] = 251.0;
        datumParams[99][5] = 1.4192702E-5;

        datumParams[100][0] = 96.0;
        datumParams[100][1] = 227.0;
        datumParams[100][2] = -98.0;
        datumParams[100][3] = -35.0;
        datumParams[100][4] = 251.0;
        datumParams[100][5] = 1.4192702E-5;

        datumParams[101][0] = 97.0;
        datumParams[101][1] = -587.0;
        datumParams[101][2] = -16.0;
        datumParams[101][3] = -393.0;
        datumParams[101][4] = -739.845;
        datumParams[101][5] = -1.003748E-5;

        // Row 102 has the same columns 1 to 5 as row 110 (288, -175, 376, 251, 1.4192702E-5); only
        // column 0 differs, 98.0 here and 204.0 there.
        datumParams[102][0] = 98.0;
        datumParams[102][1] = 288.0;
        datumParams[102][2] = -175.0;
        datumParams[102][3] = 376.0;
        datumParams[102][4] = 251.0;
        datumParams[102][5] = 1.4192702E-5;

        // Row 103 has the same columns 1 to 5 as row 112; column 0 is 99.0 here and 205.0 there.
        datumParams[103][0] = 99.0;
        datumParams[103][1] = -16.0;
        datumParams[103][2] = -196.0;
        datumParams[103][3] = -93.0;
        datumParams[103][4] = 251.0;
        datumParams[103][5] = 1.4192702E-5;

        datumParams[104][0] = 100.0;
        datumParams[104][1] = -11.0;
        datumParams[104][2] = -72.0;
        datumParams[104][3] = 101.0;
        datumParams[104][4] = 69.4;
        datumParams[104][5] = 3.7264639E-5;

        datumParams[105][0] = 101.0;
        datumParams[105][1] = 128.0;
        datumParams[105][2] = 283.0;
        datumParams[105][3] = -22.0;
        datumParams[105][4] = 251.0;
        datumParams[105][5] = 1.4192702E-5;

        datumParams[106][0] = 102.0;
        datumParams[106][1] = -164.0;
        datumParams[106][2] = -138.0;
        datumParams[106][3] = 189.0;
        datumParams[106][4] = 251.0;
        datumParams[106][5] = 1.4192702E-5;

        datumParams[107][0] = 104.0;
        datumParams[107][1] = 225.0;
        datumParams[107][2] = 65.0;
        datumParams[107][3] = -9.0;
        datumParams[107][4] = 251.0;
        datumParams[107][5] = 1.4192702E-5;

        // Row 108 is the only row whose columns 1 to 3 carry fractional parts (-498.1, -35.8,
        // -567.6); every other row holds whole numbers there.
        datumParams[108][0] = 105.0;
        datumParams[108][1] = -498.1;
        datumParams[108][2] = -35.8;
        datumParams[108][3] = -567.6;
        datumParams[108][4] = -739.845;
        datumParams[108][5] = -1.0037483E-5;

        // Twin of row 89 in columns 1 to 5; a change to one of the two is not carried to the
        // other.
        datumParams[109][0] = 109.0;
        datumParams[109][1] = -616.0;
        datumParams[109][2] = -97.0;
        datumParams[109][3] = 251.0;
        datumParams[109][4] = -653.135;
        datumParams[109][5] = -1.0037483E-5;

        // Row 110 (column 0 = 204.0) repeats columns 1 to 5 of row 102.
        datumParams[110][0] = 204.0;
        datumParams[110][1] = 288.0;
        datumParams[110][2] = -175.0;
        datumParams[110][3] = 376.0;
        datumParams[110][4] = 251.0;
        datumParams[110][5] = 1.4192702E-5;

        datumParams[111][0] = 110.0;
        datumParams[111][1] = 57.0;
        datumParams[111][2] = -1.0;
        datumParams[111][3] = 41.0;
        datumParams[111][4] = 23.0;
        datumParams[111][5] = 8.1204E-8;

        // Row 112 (column 0 = 205.0) repeats columns 1 to 5 of row 103 (-16, -196, -93, 251,
        // 1.4192702E-5).
        datumParams[112][0] = 205.0;
        datumParams[112][1] = -16.0;
        datumParams[112][2] = -196.0;
        datumParams[112][3] = -93.0;
        datumParams[112][4] = 251.0;
        datumParams[112][5] = 1.4192702E-5;

        datumParams[113][0] = 112.0;
        datumParams[113][1] = 499.0;
        datumParams[113][2] = 249.0;
        datumParams[113][3] = -314.0;
        datumParams[113][4] = 251.0;
        datumParams[113][5] = 1.4192702E-5;

        datumParams[114][0] = 113.0;
        datumParams[114][1] = 104.0;
        datumParams[114][2] = -167.0;
        datumParams[114][3] = 38.0;
        datumParams[114][4] = 251.0;
        datumParams[114][5] = 1.4192702E-5;

        datumParams[115][0] = 107.0;
        datumParams[115][1] = 203.0;
        datumParams[115][2] = -141.0;
        datumParams[115][3] = -53.0;
        datumParams[115][4] = 251.0;
        datumParams[115][5] = 1.4192702E-5;

        datumParams[116][0] = 106.0;
        datumParams[116][1] = -170.0;
        datumParams[116][2] = -42.0;
        datumParams[116][3] = -84.0;
        datumParams[116][4] = 251.0;
        datumParams[116][5] = 1.4192702E-5;

        datumParams[117][0] = 108.0;
        datumParams[117][1] = 355.0;
        datumParams[117][2] = -16.0;
        datumParams[117][3] = -74.0;
        datumParams[117][4] = 251.0;
        datumParams[117][5] = 1.4192702E-5;

        // Row 118 is the third row with -4.80795E-7 in column 5, here next to 18.0 in column 4
        // (see row 11).
        datumParams[118][0] = 111.0;
        datumParams[118][1] = -7.0;
        datumParams[118][2] = 10.0;
        datumParams[118][3] = 26.0;
        datumParams[118][4] = 18.0;
        datumParams[118][5] = -4.80795E-7;

        datumParams[119][0] = 114.0;
        datumParams[119][1] = 189.0;
        datumParams[119][2] = 242.0;
        datumParams[119][3] = 91.0;
        datumParams[119][4] = 251.0;
        datumParams[119][5] = 1.4192702E-5;

        datumParams[120][0] = 115.0;
        datumParams[120][1] = 689.0;
        datumParams[120][2] = -691.0;
        datumParams[120][3] = 46.0;
        datumParams[120][4] = -860.655;
        datumParams[120][5] = -2.8361368E-5;

        datumParams[121][0] = 117.0;
        datumParams[121][1] = 632.0;
        datumParams[121][2] = -438.0;
        datumParams[121][3] = 609.0;
        datumParams[121][4] = 251.0;
        datumParams[121][5] = 1.4192702E-5;

        datumParams[122][0] = 118.0;
        datumParams[122][1] = -51.0;
        datumParams[122][2] = -391.0;
        datumParams[122][3] = 36.0;
        datumParams[122][4] = 112.145;
        datumParams[122][5] = 5.4750714E-5;

        // Row 123 pairs 133.0 in column 4 with 1.4192702E-5, a column 5 value that everywhere else
        // in the table sits next to 251.0.
        datumParams[123][0] = 119.0;
        datumParams[123][1] = -101.0;
        datumParams[123][2] = -52.0;
        datumParams[123][3] = 39.0;
        datumParams[123][4] = 133.0;
        datumParams[123][5] = 1.4192702E-5;

        // Row 124 has zeros in columns 1 to 3 but small nonzero values in columns 4 and 5 (-2.0,
        // -3.1211E-8), unlike the all-zero-but-column-0 rows 0, 2, 4 and 83 to 85.
        datumParams[124][0] = 120.0;
        datumParams[124][1] = 0.0;
        datumParams[124][2] = 0.0;
        datumParams[124][3] = 0.0;
        datumParams[124][4] = -2.0;
        datumParams[124][5] = -3.1211E-8;

        datumParams[125][0] = 122.0;
        datumParams[125][1] = 155.0;
        datumParams[125][2] = -171.0;
        datumParams[125][3] = -37.0;
        datumParams[125][4] = 251.0;
        datumParams[125][5] = 1.4192702E-5;

        datumParams[126][0] = 123.0;
        datumParams[126][1] = 265.0;
        datumParams[126][2] = -120.0;
        datumParams[126][3] = 358.0;
        datumParams[126][4] = 251.0;
        datumParams[126][5] = 1.4192702E-5;

        // Row 127 is the second row with column 0 = 116.0; see row 1 for how the two differ.
        datumParams[127][0] = 116.0;
        datumParams[127][1] = 128.0;
        datumParams[127][2] = -481.0;
        datumParams[127][3] = -664.0;
        datumParams[127][4] = -739.845;
        datumParams[127][5] = -1.0037483E-5;

        // The last row, index 128, which equals datumParams.length - 1. It has 121.0 in column 0
        // like rows 0 and 2, but nonzero columns 4 and 5.
        datumParams[128][0] = 121.0;
        datumParams[128][1] = 0.0;
        datumParams[128][2] = 0.0;
        datumParams[128][3] = 0.0;
        // Elsewhere columns 4 and 5 stay within ±1033 and ±6E-5. This row's -2981137.0 and
        // 0.0031271893 are larger by several orders of magnitude, so any range assumed for those
        // columns has to allow for row 128.
        datumParams[128][4] = -2981137.0;
        datumParams[128][5] = 0.0031271893;
    }

    /**
     * Writes four ints into each of rows 0 to 247, the full 248 rows colorTable was created with,
     * row by row in index order, and reads nothing. Columns 0 to 2 vary per row within 0 to 255,
     * and column 3 is 160 in every row. Rows pair with paletteNames by index, so row order here
     * and name order there must stay in step. The method is package-private, so only classes in
     * com.cyratix.superdem can call it. Until it runs, every entry, column 3 included, is 0;
     * running it again restores the table.
     */
    static void initColorTable() {
        // Rows 0 to 7 go with the eight short names at the start of paletteNames ("赤" to "白"). Row
        // 0 sets only column 0 to the maximum 255, with columns 1 and 2 at 0.
        colorTable[0][0] = 255;
        colorTable[0][1] = 0;
        colorTable[0][2] = 0;
        // Column 3 holds 160 in every row, so unlike columns 0 to 2 it never tells two colors
        // apart.
        colorTable[0][3] = 160;
        // Row 1 mirrors row 0: column 2 is 255 and columns 0 and 1 are 0, matching "青" at
        // paletteNames[1].
        colorTable[1][0] = 0;
        colorTable[1][1] = 0;
        colorTable[1][2] = 255;
        colorTable[1][3] = 160;
        colorTable[2][0] = 255;
        colorTable[2][1] = 128;
        colorTable[2][2] = 255;
        colorTable[2][3] = 160;
        colorTable[3][0] = 255;
        colorTable[3][1] = 117;
        colorTable[3][2] = 64;
        colorTable[3][3] = 160;
        colorTable[4][0] = 203;
        colorTable[4][1] = 0;
        colorTable[4][2] = 247;
        colorTable[4][3] = 160;
        colorTable[5][0] = 0;
        colorTable[5][1] = 210;
        colorTable[5][2] = 255;
        colorTable[5][3] = 160;
        colorTable[6][0] = 134;
        colorTable[6][1] = 255;
        colorTable[6][2] = 0;
        colorTable[6][3] = 160;
        // Row 7 has 255 in all three of columns 0 to 2, the highest value the table uses, and
        // pairs with "白".
        colorTable[7][0] = 255;
        colorTable[7][1] = 255;
        colorTable[7][2] = 255;
        colorTable[7][3] = 160;
        // In every row from 8 to 41, column 0 is the largest of the first three columns. Row 8
        // (255, 204, 204) is the lightest of that run and row 41 (89, 28, 18) one of the darkest.
        colorTable[8][0] = 255;
        colorTable[8][1] = 204;
        colorTable[8][2] = 204;
        colorTable[8][3] = 160;
        colorTable[9][0] = 255;
        colorTable[9][1] = 140;
        colorTable[9][2] = 153;
        colorTable[9][3] = 160;
        colorTable[10][0] = 224;
        colorTable[10][1] = 92;
        colorTable[10][2] = 92;
        colorTable[10][3] = 160;
        colorTable[11][0] = 255;
        colorTable[11][1] = 51;
        colorTable[11][2] = 102;
        colorTable[11][3] = 160;
        // Rows 12, 14 and 15 share 255 and 51 in columns 0 and 1, and step column 2 down from 89
        // to 64 to 51.
        colorTable[12][0] = 255;
        colorTable[12][1] = 51;
        colorTable[12][2] = 89;
        colorTable[12][3] = 160;
        colorTable[13][0] = 255;
        colorTable[13][1] = 77;
        colorTable[13][2] = 94;
        colorTable[13][3] = 160;
        colorTable[14][0] = 255;
        colorTable[14][1] = 51;
        colorTable[14][2] = 64;
        colorTable[14][3] = 160;
        colorTable[15][0] = 255;
        colorTable[15][1] = 51;
        colorTable[15][2] = 51;
        colorTable[15][3] = 160;
        colorTable[16][0] = 255;
        colorTable[16][1] = 77;
        colorTable[16][2] = 77;
        colorTable[16][3] = 160;
        colorTable[17][0] = 255;
        colorTable[17][1] = 77;
        colorTable[17][2] = 64;
        colorTable[17][3] = 160;
        colorTable[18][0] = 255;
        colorTable[18][1] = 89;
        colorTable[18][2] = 77;
        colorTable[18][3] = 160;
        colorTable[19][0] = 255;
        colorTable[19][1] = 77;
        colorTable[19][2] = 51;
        colorTable[19][3] = 160;
        colorTable[20][0] = 255;
        colorTable[20][1] = 51;
        colorTable[20][2] = 0;
        colorTable[20][3] = 160;
        colorTable[21][0] = 255;
        colorTable[21][1] = 26;
        colorTable[21][2] = 77;
        colorTable[21][3] = 160;
        colorTable[22][0] = 255;
        colorTable[22][1] = 26;
        colorTable[22][2] = 38;
        colorTable[22][3] = 160;
        colorTable[23][0] = 204;
        colorTable[23][1] = 61;
        colorTable[23][2] = 61;
        colorTable[23][3] = 160;
        colorTable[24][0] = 179;
        colorTable[24][1] = 54;
        colorTable[24][2] = 79;
        colorTable[24][3] = 160;
        colorTable[25][0] = 179;
        colorTable[25][1] = 71;
        colorTable[25][2] = 89;
        colorTable[25][3] = 160;
        // Rows 26 and 27 differ only in column 0 (171 against 179).
        colorTable[26][0] = 171;
        colorTable[26][1] = 54;
        colorTable[26][2] = 54;
        colorTable[26][3] = 160;
        colorTable[27][0] = 179;
        colorTable[27][1] = 54;
        colorTable[27][2] = 54;
        colorTable[27][3] = 160;
        colorTable[28][0] = 179;
        colorTable[28][1] = 54;
        colorTable[28][2] = 31;
        colorTable[28][3] = 160;
        colorTable[29][0] = 179;
        colorTable[29][1] = 89;
        colorTable[29][2] = 71;
        colorTable[29][3] = 160;
        colorTable[30][0] = 179;
        colorTable[30][1] = 18;
        colorTable[30][2] = 54;
        colorTable[30][3] = 160;
        colorTable[31][0] = 153;
        colorTable[31][1] = 31;
        colorTable[31][2] = 61;
        colorTable[31][3] = 160;
        colorTable[32][0] = 128;
        colorTable[32][1] = 46;
        colorTable[32][2] = 64;
        colorTable[32][3] = 160;
        colorTable[33][0] = 115;
        colorTable[33][1] = 31;
        colorTable[33][2] = 31;
        colorTable[33][3] = 160;
        colorTable[34][0] = 122;
        colorTable[34][1] = 26;
        colorTable[34][2] = 26;
        colorTable[34][3] = 160;
        colorTable[35][0] = 128;
        colorTable[35][1] = 51;
        colorTable[35][2] = 51;
        colorTable[35][3] = 160;
        colorTable[36][0] = 128;
        colorTable[36][1] = 51;
        colorTable[36][2] = 38;
        colorTable[36][3] = 160;
        colorTable[37][0] = 128;
        colorTable[37][1] = 69;
        colorTable[37][2] = 51;
        colorTable[37][3] = 160;
        colorTable[38][0] = 89;
        colorTable[38][1] = 36;
        colorTable[38][2] = 46;
        colorTable[38][3] = 160;
        colorTable[39][0] = 77;
        colorTable[39][1] = 31;
        colorTable[39][2] = 36;
        colorTable[39][3] = 160;
        colorTable[40][0] = 115;
        colorTable[40][1] = 69;
        colorTable[40][2] = 69;
        colorTable[40][3] = 160;
        colorTable[41][0] = 89;
        colorTable[41][1] = 28;
        colorTable[41][2] = 18;
        colorTable[41][3] = 160;
        colorTable[42][0] = 77;
        colorTable[42][1] = 54;
        colorTable[42][2] = 38;
        colorTable[42][3] = 160;
        colorTable[43][0] = 115;
        colorTable[43][1] = 84;
        colorTable[43][2] = 54;
        colorTable[43][3] = 160;
        colorTable[44][0] = 102;
        colorTable[44][1] = 71;
        colorTable[44][2] = 31;
        colorTable[44][3] = 160;
        colorTable[45][0] = 77;
        colorTable[45][1] = 61;
        colorTable[45][2] = 23;
        colorTable[45][3] = 160;
        colorTable[46][0] = 115;
        colorTable[46][1] = 36;
        colorTable[46][2] = 0;
        colorTable[46][3] = 160;
        colorTable[47][0] = 153;
        colorTable[47][1] = 77;
        colorTable[47][2] = 31;
        colorTable[47][3] = 160;
        colorTable[48][0] = 173;
        colorTable[48][1] = 87;
        colorTable[48][2] = 54;
        colorTable[48][3] = 160;
        colorTable[49][0] = 179;
        colorTable[49][1] = 89;
        colorTable[49][2] = 54;
        colorTable[49][3] = 160;
        colorTable[50][0] = 179;
        colorTable[50][1] = 89;
        colorTable[50][2] = 51;
        colorTable[50][3] = 160;
        colorTable[51][0] = 179;
        colorTable[51][1] = 107;
        colorTable[51][2] = 64;
        colorTable[51][3] = 160;
        colorTable[52][0] = 179;
        colorTable[52][1] = 125;
        colorTable[52][2] = 89;
        colorTable[52][3] = 160;
        colorTable[53][0] = 179;
        colorTable[53][1] = 117;
        colorTable[53][2] = 54;
        colorTable[53][3] = 160;
        colorTable[54][0] = 179;
        colorTable[54][1] = 135;
        colorTable[54][2] = 71;
        colorTable[54][3] = 160;
        colorTable[55][0] = 179;
        colorTable[55][1] = 125;
        colorTable[55][2] = 36;
        colorTable[55][3] = 160;
        colorTable[56][0] = 184;
        colorTable[56][1] = 148;
        colorTable[56][2] = 92;
        colorTable[56][3] = 160;
        colorTable[57][0] = 230;
        colorTable[57][1] = 92;
        colorTable[57][2] = 46;
        colorTable[57][3] = 160;
        colorTable[58][0] = 191;
        colorTable[58][1] = 153;
        colorTable[58][2] = 59;
        colorTable[58][3] = 160;
        colorTable[59][0] = 255;
        colorTable[59][1] = 128;
        colorTable[59][2] = 26;
        colorTable[59][3] = 160;
        colorTable[60][0] = 255;
        colorTable[60][1] = 128;
        colorTable[60][2] = 13;
        colorTable[60][3] = 160;
        colorTable[61][0] = 230;
        colorTable[61][1] = 115;
        colorTable[61][2] = 0;
        colorTable[61][3] = 160;
        colorTable[62][0] = 255;
        colorTable[62][1] = 179;
        colorTable[62][2] = 26;
        colorTable[62][3] = 160;
        colorTable[63][0] = 255;
        colorTable[63][1] = 64;
        colorTable[63][2] = 0;
        colorTable[63][3] = 160;
        colorTable[64][0] = 255;
        colorTable[64][1] = 71;
        colorTable[64][2] = 0;
        colorTable[64][3] = 160;
        colorTable[65][0] = 255;
        colorTable[65][1] = 89;
        colorTable[65][2] = 0;
        colorTable[65][3] = 160;
        colorTable[66][0] = 255;
        colorTable[66][1] = 102;
        colorTable[66][2] = 0;
        colorTable[66][3] = 160;
        colorTable[67][0] = 255;
        colorTable[67][1] = 166;
        colorTable[67][2] = 0;
        colorTable[67][3] = 160;
        colorTable[68][0] = 255;
        colorTable[68][1] = 153;
        colorTable[68][2] = 77;
        colorTable[68][3] = 160;
        colorTable[69][0] = 255;
        colorTable[69][1] = 153;
        colorTable[69][2] = 64;
        colorTable[69][3] = 160;
        colorTable[70][0] = 255;
        colorTable[70][1] = 204;
        colorTable[70][2] = 77;
        colorTable[70][3] = 160;
        colorTable[71][0] = 227;
        colorTable[71][1] = 133;
        colorTable[71][2] = 92;
        colorTable[71][3] = 160;
        colorTable[72][0] = 255;
        colorTable[72][1] = 166;
        colorTable[72][2] = 115;
        colorTable[72][3] = 160;
        colorTable[73][0] = 255;
        colorTable[73][1] = 204;
        colorTable[73][2] = 102;
        colorTable[73][3] = 160;
        colorTable[74][0] = 237;
        colorTable[74][1] = 204;
        colorTable[74][2] = 120;
        colorTable[74][3] = 160;
        colorTable[75][0] = 255;
        colorTable[75][1] = 204;
        colorTable[75][2] = 179;
        colorTable[75][3] = 160;
        colorTable[76][0] = 255;
        colorTable[76][1] = 217;
        colorTable[76][2] = 191;
        colorTable[76][3] = 160;
        colorTable[77][0] = 242;
        colorTable[77][1] = 219;
        colorTable[77][2] = 194;
        colorTable[77][3] = 160;
        colorTable[78][0] = 230;
        colorTable[78][1] = 207;
        colorTable[78][2] = 161;
        colorTable[78][3] = 160;
        colorTable[79][0] = 255;
        colorTable[79][1] = 230;
        colorTable[79][2] = 153;
        colorTable[79][3] = 160;
        colorTable[80][0] = 255;
        colorTable[80][1] = 242;
        colorTable[80][2] = 166;
        colorTable[80][3] = 160;
        colorTable[81][0] = 235;
        colorTable[81][1] = 230;
        colorTable[81][2] = 84;
        colorTable[81][3] = 160;
        colorTable[82][0] = 255;
        colorTable[82][1] = 255;
        colorTable[82][2] = 64;
        colorTable[82][3] = 160;
        // Rows 83 and 84 differ only in column 0 (255 against 247).
        colorTable[83][0] = 255;
        colorTable[83][1] = 255;
        colorTable[83][2] = 77;
        colorTable[83][3] = 160;
        colorTable[84][0] = 247;
        colorTable[84][1] = 255;
        colorTable[84][2] = 77;
        colorTable[84][3] = 160;
        colorTable[85][0] = 255;
        colorTable[85][1] = 191;
        colorTable[85][2] = 0;
        colorTable[85][3] = 160;
        colorTable[86][0] = 255;
        colorTable[86][1] = 217;
        colorTable[86][2] = 0;
        colorTable[86][3] = 160;
        colorTable[87][0] = 255;
        colorTable[87][1] = 222;
        colorTable[87][2] = 0;
        colorTable[87][3] = 160;
        colorTable[88][0] = 255;
        colorTable[88][1] = 242;
        colorTable[88][2] = 0;
        colorTable[88][3] = 160;
        colorTable[89][0] = 194;
        colorTable[89][1] = 204;
        colorTable[89][2] = 41;
        colorTable[89][3] = 160;
        colorTable[90][0] = 173;
        colorTable[90][1] = 191;
        colorTable[90][2] = 77;
        colorTable[90][3] = 160;
        colorTable[91][0] = 77;
        colorTable[91][1] = 69;
        colorTable[91][2] = 15;
        colorTable[91][3] = 160;
        colorTable[92][0] = 64;
        colorTable[92][1] = 59;
        colorTable[92][2] = 20;
        colorTable[92][3] = 160;
        colorTable[93][0] = 112;
        colorTable[93][1] = 115;
        colorTable[93][2] = 36;
        colorTable[93][3] = 160;
        colorTable[94][0] = 77;
        colorTable[94][1] = 77;
        colorTable[94][2] = 38;
        colorTable[94][3] = 160;
        colorTable[95][0] = 204;
        colorTable[95][1] = 194;
        colorTable[95][2] = 153;
        colorTable[95][3] = 160;
        colorTable[96][0] = 61;
        colorTable[96][1] = 77;
        colorTable[96][2] = 23;
        colorTable[96][3] = 160;
        // In every row from 97 to 116, column 1 is the largest of the first three columns, peaking
        // at 255 in rows 109 and 111 to 116.
        colorTable[97][0] = 41;
        colorTable[97][1] = 102;
        colorTable[97][2] = 41;
        colorTable[97][3] = 160;
        colorTable[98][0] = 94;
        colorTable[98][1] = 133;
        colorTable[98][2] = 41;
        colorTable[98][3] = 160;
        colorTable[99][0] = 77;
        colorTable[99][1] = 128;
        colorTable[99][2] = 13;
        colorTable[99][3] = 160;
        colorTable[100][0] = 69;
        colorTable[100][1] = 153;
        colorTable[100][2] = 31;
        colorTable[100][3] = 160;
        colorTable[101][0] = 31;
        colorTable[101][1] = 153;
        colorTable[101][2] = 31;
        colorTable[101][3] = 160;
        colorTable[102][0] = 0;
        colorTable[102][1] = 102;
        colorTable[102][2] = 15;
        colorTable[102][3] = 160;
        colorTable[103][0] = 15;
        colorTable[103][1] = 77;
        colorTable[103][2] = 15;
        colorTable[103][3] = 160;
        colorTable[104][0] = 105;
        colorTable[104][1] = 153;
        colorTable[104][2] = 61;
        colorTable[104][3] = 160;
        colorTable[105][0] = 61;
        colorTable[105][1] = 153;
        colorTable[105][2] = 61;
        colorTable[105][3] = 160;
        colorTable[106][0] = 36;
        colorTable[106][1] = 179;
        colorTable[106][2] = 54;
        colorTable[106][3] = 160;
        colorTable[107][0] = 54;
        colorTable[107][1] = 171;
        colorTable[107][2] = 69;
        colorTable[107][3] = 160;
        colorTable[108][0] = 138;
        colorTable[108][1] = 230;
        colorTable[108][2] = 46;
        colorTable[108][3] = 160;
        colorTable[109][0] = 179;
        colorTable[109][1] = 255;
        colorTable[109][2] = 20;
        colorTable[109][3] = 160;
        colorTable[110][0] = 23;
        colorTable[110][1] = 230;
        colorTable[110][2] = 36;
        colorTable[110][3] = 160;
        colorTable[111][0] = 166;
        colorTable[111][1] = 255;
        colorTable[111][2] = 0;
        colorTable[111][3] = 160;
        colorTable[112][0] = 204;
        colorTable[112][1] = 255;
        colorTable[112][2] = 77;
        colorTable[112][3] = 160;
        colorTable[113][0] = 153;
        colorTable[113][1] = 255;
        colorTable[113][2] = 51;
        colorTable[113][3] = 160;
        // Rows 114 and 115 differ only in column 2 (51 against 64).
        colorTable[114][0] = 51;
        colorTable[114][1] = 255;
        colorTable[114][2] = 51;
        colorTable[114][3] = 160;
        colorTable[115][0] = 51;
        colorTable[115][1] = 255;
        colorTable[115][2] = 64;
        colorTable[115][3] = 160;
        colorTable[116][0] = 77;
        colorTable[116][1] = 255;
        colorTable[116][2] = 89;
        colorTable[116][3] = 160;
        colorTable[117][0] = 166;
        colorTable[117][1] = 230;
        colorTable[117][2] = 112;
        colorTable[117][3] = 160;
        colorTable[118][0] = 153;
        colorTable[118][1] = 255;
        colorTable[118][2] = 115;
        colorTable[118][3] = 160;
        colorTable[119][0] = 102;
        colorTable[119][1] = 255;
        colorTable[119][2] = 115;
        colorTable[119][3] = 160;
        colorTable[120][0] = 128;
        colorTable[120][1] = 255;
        colorTable[120][2] = 128;
        colorTable[120][3] = 160;
        colorTable[121][0] = 204;
        colorTable[121][1] = 255;
        colorTable[121][2] = 186;
        colorTable[121][3] = 160;
        colorTable[122][0] = 179;
        colorTable[122][1] = 255;
        colorTable[122][2] = 230;
        colorTable[122][3] = 160;
        colorTable[123][0] = 179;
        colorTable[123][1] = 255;
        colorTable[123][2] = 242;
        colorTable[123][3] = 160;
        colorTable[124][0] = 128;
        colorTable[124][1] = 255;
        colorTable[124][2] = 204;
        colorTable[124][3] = 160;
        colorTable[125][0] = 153;
        colorTable[125][1] = 255;
        colorTable[125][2] = 217;
        colorTable[125][3] = 160;
        colorTable[126][0] = 153;
        colorTable[126][1] = 255;
        colorTable[126][2] = 230;
        colorTable[126][3] = 160;
        colorTable[127][0] = 115;
        colorTable[127][1] = 230;
        colorTable[127][2] = 143;
        colorTable[127][3] = 160;
        colorTable[128][0] = 115;
        colorTable[128][1] = 230;
        colorTable[128][2] = 150;
        colorTable[128][3] = 160;
        colorTable[129][0] = 94;
        colorTable[129][1] = 235;
        colorTable[129][2] = 189;
        colorTable[129][3] = 160;
        colorTable[130][0] = 51;
        colorTable[130][1] = 255;
        colorTable[130][2] = 128;
        colorTable[130][3] = 160;
        colorTable[131][0] = 77;
        colorTable[131][1] = 247;
        colorTable[131][2] = 158;
        colorTable[131][3] = 160;
        colorTable[132][0] = 51;
        colorTable[132][1] = 255;
        colorTable[132][2] = 204;
        colorTable[132][3] = 160;
        colorTable[133][0] = 0;
        colorTable[133][1] = 255;
        colorTable[133][2] = 140;
        colorTable[133][3] = 160;
        colorTable[134][0] = 26;
        colorTable[134][1] = 255;
        colorTable[134][2] = 128;
        colorTable[134][3] = 160;
        colorTable[135][0] = 46;
        colorTable[135][1] = 227;
        colorTable[135][2] = 161;
        colorTable[135][3] = 160;
        colorTable[136][0] = 77;
        colorTable[136][1] = 153;
        colorTable[136][2] = 115;
        colorTable[136][3] = 160;
        colorTable[137][0] = 107;
        colorTable[137][1] = 179;
        colorTable[137][2] = 143;
        colorTable[137][3] = 160;
        colorTable[138][0] = 36;
        colorTable[138][1] = 171;
        colorTable[138][2] = 130;
        colorTable[138][3] = 160;
        colorTable[139][0] = 36;
        colorTable[139][1] = 179;
        colorTable[139][2] = 171;
        colorTable[139][3] = 160;
        colorTable[140][0] = 61;
        colorTable[140][1] = 153;
        colorTable[140][2] = 150;
        colorTable[140][3] = 160;
        colorTable[141][0] = 15;
        colorTable[141][1] = 102;
        colorTable[141][2] = 36;
        colorTable[141][3] = 160;
        colorTable[142][0] = 26;
        colorTable[142][1] = 128;
        colorTable[142][2] = 51;
        colorTable[142][3] = 160;
        colorTable[143][0] = 3;
        colorTable[143][1] = 147;
        colorTable[143][2] = 147;
        colorTable[143][3] = 160;
        colorTable[144][0] = 0;
        colorTable[144][1] = 128;
        colorTable[144][2] = 110;
        colorTable[144][3] = 160;
        colorTable[145][0] = 23;
        colorTable[145][1] = 77;
        colorTable[145][2] = 38;
        colorTable[145][3] = 160;
        colorTable[146][0] = 82;
        colorTable[146][1] = 115;
        colorTable[146][2] = 110;
        colorTable[146][3] = 160;
        colorTable[147][0] = 36;
        colorTable[147][1] = 92;
        colorTable[147][2] = 115;
        colorTable[147][3] = 160;
        colorTable[148][0] = 61;
        colorTable[148][1] = 173;
        colorTable[148][2] = 204;
        colorTable[148][3] = 160;
        // Row 149 is (0, 255, 255) and pairs with "シアン". Row 150, right after it, is "ブルー" with
        // (0, 153, 255), not the (0, 0, 255) of row 1.
        colorTable[149][0] = 0;
        colorTable[149][1] = 255;
        colorTable[149][2] = 255;
        colorTable[149][3] = 160;
        // In every row from 150 to 190, column 2 is strictly the largest of the first three
        // columns; row 186 (250, 64, 255) is the closest case.
        colorTable[150][0] = 0;
        colorTable[150][1] = 153;
        colorTable[150][2] = 255;
        colorTable[150][3] = 160;
        colorTable[151][0] = 77;
        colorTable[151][1] = 204;
        colorTable[151][2] = 255;
        colorTable[151][3] = 160;
        colorTable[152][0] = 133;
        colorTable[152][1] = 230;
        colorTable[152][2] = 255;
        colorTable[152][3] = 160;
        colorTable[153][0] = 179;
        colorTable[153][1] = 191;
        colorTable[153][2] = 255;
        colorTable[153][3] = 160;
        colorTable[154][0] = 196;
        colorTable[154][1] = 179;
        colorTable[154][2] = 255;
        colorTable[154][3] = 160;
        colorTable[155][0] = 128;
        colorTable[155][1] = 153;
        colorTable[155][2] = 255;
        colorTable[155][3] = 160;
        colorTable[156][0] = 153;
        colorTable[156][1] = 153;
        colorTable[156][2] = 255;
        colorTable[156][3] = 160;
        colorTable[157][0] = 102;
        colorTable[157][1] = 179;
        colorTable[157][2] = 255;
        colorTable[157][3] = 160;
        colorTable[158][0] = 92;
        colorTable[158][1] = 105;
        colorTable[158][2] = 230;
        colorTable[158][3] = 160;
        colorTable[159][0] = 128;
        colorTable[159][1] = 115;
        colorTable[159][2] = 255;
        colorTable[159][3] = 160;
        colorTable[160][0] = 64;
        colorTable[160][1] = 115;
        colorTable[160][2] = 255;
        colorTable[160][3] = 160;
        colorTable[161][0] = 51;
        colorTable[161][1] = 102;
        colorTable[161][2] = 255;
        colorTable[161][3] = 160;
        colorTable[162][0] = 51;
        colorTable[162][1] = 77;
        colorTable[162][2] = 255;
        colorTable[162][3] = 160;
        colorTable[163][0] = 64;
        colorTable[163][1] = 77;
        colorTable[163][2] = 255;
        colorTable[163][3] = 160;
        colorTable[164][0] = 51;
        colorTable[164][1] = 51;
        colorTable[164][2] = 255;
        colorTable[164][3] = 160;
        colorTable[165][0] = 64;
        colorTable[165][1] = 51;
        colorTable[165][2] = 255;
        colorTable[165][3] = 160;
        colorTable[166][0] = 89;
        colorTable[166][1] = 77;
        colorTable[166][2] = 255;
        colorTable[166][3] = 160;
        colorTable[167][0] = 77;
        colorTable[167][1] = 51;
        colorTable[167][2] = 255;
        colorTable[167][3] = 160;
        colorTable[168][0] = 0;
        colorTable[168][1] = 128;
        colorTable[168][2] = 255;
        colorTable[168][3] = 160;
        colorTable[169][0] = 26;
        colorTable[169][1] = 77;
        colorTable[169][2] = 255;
        colorTable[169][3] = 160;
        colorTable[170][0] = 26;
        colorTable[170][1] = 64;
        colorTable[170][2] = 255;
        colorTable[170][3] = 160;
        colorTable[171][0] = 20;
        colorTable[171][1] = 61;
        colorTable[171][2] = 204;
        colorTable[171][3] = 160;
        colorTable[172][0] = 51;
        colorTable[172][1] = 61;
        colorTable[172][2] = 204;
        colorTable[172][3] = 160;
        colorTable[173][0] = 77;
        colorTable[173][1] = 46;
        colorTable[173][2] = 255;
        colorTable[173][3] = 160;
        colorTable[174][0] = 92;
        colorTable[174][1] = 69;
        colorTable[174][2] = 230;
        colorTable[174][3] = 160;
        colorTable[175][0] = 15;
        colorTable[175][1] = 31;
        colorTable[175][2] = 77;
        colorTable[175][3] = 160;
        colorTable[176][0] = 15;
        colorTable[176][1] = 23;
        colorTable[176][2] = 77;
        colorTable[176][3] = 160;
        colorTable[177][0] = 20;
        colorTable[177][1] = 41;
        colorTable[177][2] = 102;
        colorTable[177][3] = 160;
        colorTable[178][0] = 58;
        colorTable[178][1] = 72;
        colorTable[178][2] = 97;
        colorTable[178][3] = 160;
        colorTable[179][0] = 26;
        colorTable[179][1] = 51;
        colorTable[179][2] = 128;
        colorTable[179][3] = 160;
        colorTable[180][0] = 23;
        colorTable[180][1] = 38;
        colorTable[180][2] = 77;
        colorTable[180][3] = 160;
        colorTable[181][0] = 122;
        colorTable[181][1] = 107;
        colorTable[181][2] = 153;
        colorTable[181][3] = 160;
        colorTable[182][0] = 46;
        colorTable[182][1] = 23;
        colorTable[182][2] = 77;
        colorTable[182][3] = 160;
        colorTable[183][0] = 43;
        colorTable[183][1] = 15;
        colorTable[183][2] = 77;
        colorTable[183][3] = 160;
        colorTable[184][0] = 115;
        colorTable[184][1] = 71;
        colorTable[184][2] = 173;
        colorTable[184][3] = 160;
        colorTable[185][0] = 128;
        colorTable[185][1] = 77;
        colorTable[185][2] = 255;
        colorTable[185][3] = 160;
        colorTable[186][0] = 250;
        colorTable[186][1] = 64;
        colorTable[186][2] = 255;
        colorTable[186][3] = 160;
        colorTable[187][0] = 140;
        colorTable[187][1] = 102;
        colorTable[187][2] = 255;
        colorTable[187][3] = 160;
        colorTable[188][0] = 204;
        colorTable[188][1] = 102;
        colorTable[188][2] = 255;
        colorTable[188][3] = 160;
        colorTable[189][0] = 217;
        colorTable[189][1] = 153;
        colorTable[189][2] = 255;
        colorTable[189][3] = 160;
        colorTable[190][0] = 204;
        colorTable[190][1] = 179;
        colorTable[190][2] = 255;
        colorTable[190][3] = 160;
        colorTable[191][0] = 255;
        colorTable[191][1] = 153;
        colorTable[191][2] = 230;
        colorTable[191][3] = 160;
        colorTable[192][0] = 255;
        colorTable[192][1] = 128;
        colorTable[192][2] = 204;
        colorTable[192][3] = 160;
        colorTable[193][0] = 255;
        colorTable[193][1] = 153;
        colorTable[193][2] = 204;
        colorTable[193][3] = 160;
        colorTable[194][0] = 255;
        colorTable[194][1] = 133;
        colorTable[194][2] = 191;
        colorTable[194][3] = 160;
        colorTable[195][0] = 255;
        colorTable[195][1] = 153;
        colorTable[195][2] = 191;
        colorTable[195][3] = 160;
        colorTable[196][0] = 230;
        colorTable[196][1] = 115;
        colorTable[196][2] = 179;
        colorTable[196][3] = 160;
        colorTable[197][0] = 255;
        colorTable[197][1] = 102;
        colorTable[197][2] = 153;
        colorTable[197][3] = 160;
        colorTable[198][0] = 255;
        colorTable[198][1] = 77;
        colorTable[198][2] = 255;
        colorTable[198][3] = 160;
        colorTable[199][0] = 255;
        colorTable[199][1] = 51;
        colorTable[199][2] = 247;
        colorTable[199][3] = 160;
        colorTable[200][0] = 255;
        colorTable[200][1] = 77;
        colorTable[200][2] = 242;
        colorTable[200][3] = 160;
        colorTable[201][0] = 255;
        colorTable[201][1] = 64;
        colorTable[201][2] = 217;
        colorTable[201][3] = 160;
        colorTable[202][0] = 255;
        colorTable[202][1] = 51;
        colorTable[202][2] = 153;
        colorTable[202][3] = 160;
        colorTable[203][0] = 255;
        colorTable[203][1] = 51;
        colorTable[203][2] = 140;
        colorTable[203][3] = 160;
        // Row 204 (255, 0, 255) pairs with "マゼンタ", index 204 of paletteNames.
        colorTable[204][0] = 255;
        colorTable[204][1] = 0;
        colorTable[204][2] = 255;
        colorTable[204][3] = 160;
        colorTable[205][0] = 230;
        colorTable[205][1] = 23;
        colorTable[205][2] = 138;
        colorTable[205][3] = 160;
        colorTable[206][0] = 255;
        colorTable[206][1] = 26;
        colorTable[206][2] = 153;
        colorTable[206][3] = 160;
        colorTable[207][0] = 230;
        colorTable[207][1] = 0;
        colorTable[207][2] = 82;
        colorTable[207][3] = 160;
        colorTable[208][0] = 230;
        colorTable[208][1] = 0;
        colorTable[208][2] = 69;
        colorTable[208][3] = 160;
        colorTable[209][0] = 230;
        colorTable[209][1] = 23;
        colorTable[209][2] = 82;
        colorTable[209][3] = 160;
        colorTable[210][0] = 204;
        colorTable[210][1] = 20;
        colorTable[210][2] = 122;
        colorTable[210][3] = 160;
        colorTable[211][0] = 171;
        colorTable[211][1] = 36;
        colorTable[211][2] = 120;
        colorTable[211][3] = 160;
        colorTable[212][0] = 179;
        colorTable[212][1] = 36;
        colorTable[212][2] = 87;
        colorTable[212][3] = 160;
        colorTable[213][0] = 77;
        colorTable[213][1] = 15;
        colorTable[213][2] = 31;
        colorTable[213][3] = 160;
        colorTable[214][0] = 128;
        colorTable[214][1] = 64;
        colorTable[214][2] = 89;
        colorTable[214][3] = 160;
        colorTable[215][0] = 128;
        colorTable[215][1] = 51;
        colorTable[215][2] = 77;
        colorTable[215][3] = 160;
        colorTable[216][0] = 140;
        colorTable[216][1] = 36;
        colorTable[216][2] = 71;
        colorTable[216][3] = 160;
        colorTable[217][0] = 77;
        colorTable[217][1] = 23;
        colorTable[217][2] = 54;
        colorTable[217][3] = 160;
        colorTable[218][0] = 77;
        colorTable[218][1] = 23;
        colorTable[218][2] = 46;
        colorTable[218][3] = 160;
        // Rows 219 to 225 keep all of columns 0 to 2 at 217 or above. The next row, 226 (184, 191,
        // 191), drops well below that.
        colorTable[219][0] = 255;
        colorTable[219][1] = 255;
        colorTable[219][2] = 250;
        colorTable[219][3] = 160;
        colorTable[220][0] = 247;
        colorTable[220][1] = 255;
        colorTable[220][2] = 255;
        colorTable[220][3] = 160;
        colorTable[221][0] = 255;
        colorTable[221][1] = 237;
        colorTable[221][2] = 247;
        colorTable[221][3] = 160;
        colorTable[222][0] = 255;
        colorTable[222][1] = 230;
        colorTable[222][2] = 230;
        colorTable[222][3] = 160;
        colorTable[223][0] = 247;
        colorTable[223][1] = 247;
        colorTable[223][2] = 240;
        colorTable[223][3] = 160;
        colorTable[224][0] = 255;
        colorTable[224][1] = 217;
        colorTable[224][2] = 217;
        colorTable[224][3] = 160;
        colorTable[225][0] = 242;
        colorTable[225][1] = 240;
        colorTable[225][2] = 219;
        colorTable[225][3] = 160;
        colorTable[226][0] = 184;
        colorTable[226][1] = 191;
        colorTable[226][2] = 191;
        colorTable[226][3] = 160;
        colorTable[227][0] = 179;
        colorTable[227][1] = 179;
        colorTable[227][2] = 171;
        colorTable[227][3] = 160;
        // Row 228 has equal values (145) in columns 0 to 2, as do rows 232 (115), 234 (89), 244
        // (31), 246 (5) and 247 (0).
        colorTable[228][0] = 145;
        colorTable[228][1] = 145;
        colorTable[228][2] = 145;
        colorTable[228][3] = 160;
        colorTable[229][0] = 140;
        colorTable[229][1] = 128;
        colorTable[229][2] = 120;
        colorTable[229][3] = 160;
        colorTable[230][0] = 128;
        colorTable[230][1] = 128;
        colorTable[230][2] = 125;
        colorTable[230][3] = 160;
        colorTable[231][0] = 128;
        colorTable[231][1] = 110;
        colorTable[231][2] = 110;
        colorTable[231][3] = 160;
        colorTable[232][0] = 115;
        colorTable[232][1] = 115;
        colorTable[232][2] = 115;
        colorTable[232][3] = 160;
        colorTable[233][0] = 105;
        colorTable[233][1] = 115;
        colorTable[233][2] = 92;
        colorTable[233][3] = 160;
        colorTable[234][0] = 89;
        colorTable[234][1] = 89;
        colorTable[234][2] = 89;
        colorTable[234][3] = 160;
        // Row 235 differs from row 234 only by 2 in column 0 (87 against 89), so the two entries
        // are nearly the same under different names.
        colorTable[235][0] = 87;
        colorTable[235][1] = 89;
        colorTable[235][2] = 89;
        colorTable[235][3] = 160;
        colorTable[236][0] = 82;
        colorTable[236][1] = 74;
        colorTable[236][2] = 82;
        colorTable[236][3] = 160;
        colorTable[237][0] = 51;
        colorTable[237][1] = 54;
        colorTable[237][2] = 77;
        colorTable[237][3] = 160;
        colorTable[238][0] = 77;
        colorTable[238][1] = 51;
        colorTable[238][2] = 59;
        colorTable[238][3] = 160;
        colorTable[239][0] = 77;
        colorTable[239][1] = 46;
        colorTable[239][2] = 48;
        colorTable[239][3] = 160;
        colorTable[240][0] = 61;
        colorTable[240][1] = 61;
        colorTable[240][2] = 64;
        colorTable[240][3] = 160;
        colorTable[241][0] = 64;
        colorTable[241][1] = 26;
        colorTable[241][2] = 26;
        colorTable[241][3] = 160;
        colorTable[242][0] = 43;
        colorTable[242][1] = 38;
        colorTable[242][2] = 43;
        colorTable[242][3] = 160;
        colorTable[243][0] = 51;
        colorTable[243][1] = 31;
        colorTable[243][2] = 26;
        colorTable[243][3] = 160;
        colorTable[244][0] = 31;
        colorTable[244][1] = 31;
        colorTable[244][2] = 31;
        colorTable[244][3] = 160;
        colorTable[245][0] = 10;
        colorTable[245][1] = 26;
        colorTable[245][2] = 51;
        colorTable[245][3] = 160;
        // Row 246 sits at 5 in each of columns 0 to 2, one small step above the all-zero row 247.
        colorTable[246][0] = 5;
        colorTable[246][1] = 5;
        colorTable[246][2] = 5;
        colorTable[246][3] = 160;
        // Row 247 is the last index colorTable has (length 248). It pairs with "くろ", the last name
        // in paletteNames, so both tables end together.
        colorTable[247][0] = 0;
        colorTable[247][1] = 0;
        colorTable[247][2] = 0;
        colorTable[247][3] = 160;
    }
}
