/*
 * Shows a compass made of a base image and an arrow image, with a button that steps through four
 * heading modes in the order 0, 1, 3, 2 and back to 0. The current mode lives in four
 * SettingsStore flags. toggleHeadingMode changes those flags and switches the sensor, map rotation
 * and gestures to match. It then picks an image pair with setHeadingMode and saves the settings.
 * Later sensor bearings arrive through onHeadingChanged, which reads the same flags to decide
 * which image follows the bearing and whether the map turns. setRotations is where both angles are
 * stored and applied.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WidgetCompass extends FrameLayout {

    // イメージ
    ImageView baseImage = null;
    ImageView arrowImage = null;

    // ボタン
    Button toggleButton = null;

    // 方位モード
    int headingMode = 0;

    // 方位
    double compassHeading = 0;
    /**
     * Last angles in degrees passed to setRotations; updateRotation reapplies them after each
     * measure pass.
     */
    double mapHeading = 0;

    public WidgetCompass(Context context, AttributeSet attrs){
        super(context, attrs);
        // Field initializers, including the bitmaps below, have already run at this point, so
        // initViews can assign the default images.
        init(context);
    }

    // マップコントロール
    MapControl mapControl;

    // センサー
    HeadingSensor headingSensor;

    // グリッド表示
    WidgetGridView gridView;

    // 方向線をコンパスビューの付属機能とする
    WidgetDirectionLine directionLine;

    // イメージリソース
    Bitmap defaultBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_base);
    /**
     * Each image is decoded once when the widget is built; setHeadingMode only swaps between these
     * loaded bitmaps.
     */
    Bitmap defaultArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow);
    Bitmap rotatingBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_base_rotating);
    Bitmap rotatingArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow_rotating);
    Bitmap altBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_base_rotating);
    Bitmap fixedArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow_fixed);
    Bitmap lockedBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_base_locked);
    Bitmap lockedArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow_locked);

    // アイコンの間隔
    float iconSpacing = 10;

    // コントロールの表示／非表示を設定
    boolean visible = true;

    // 画像の回転を反映
    void updateRotation() {

        if (baseImage == null) return;
        if (arrowImage == null) return;

        // コンパス方位でbaseImageを回転
        baseImage.setRotation((float) compassHeading);
        // 地図方位でarrowImageを回転
        arrowImage.setRotation((float) mapHeading);
    }

    // 方位モード
    void toggleHeadingMode() {

        // mapControl, headingSensor, gridView and directionLine are used below without null
        // checks, so all must be assigned before the button can be pressed.
        SettingsStore appState = SettingsStore.getInstance();

        // Exactly one flag is set true in each branch; the final else also catches the case where
        // only modeTwo or no flag is set, and returns to mode 0.
        if (appState.modeZero == true) {
            appState.modeZero = false;
            appState.modeOne = true;
            appState.modeThree = false;
            appState.modeTwo = false;
            headingSensor.resumeListening();
            mapControl.setRotateGesturesEnabled(false);
            setHeadingMode(1);
            // The base turns against the sensor heading: a heading of 90 gives a base rotation of
            // 270 while the arrow stays at 0.
            double azimuth = (360.0 - headingSensor.getHeading());
            setRotations(azimuth, 0);
        } else if (appState.modeOne == true) {
            appState.modeZero = false;
            appState.modeOne = false;
            appState.modeThree = true;
            appState.modeTwo = false;
            // The map starts unrotated here; later onHeadingChanged calls in this mode rotate the
            // map and the base with each bearing.
            mapControl.setRotation(0);
            mapControl.setRotateGesturesEnabled(false);
            setHeadingMode(3);
            setRotations(0, 0);
        } else if (appState.modeThree == true) {
            appState.modeZero = false;
            appState.modeOne = false;
            appState.modeThree = false;
            appState.modeTwo = true;
            // The sensor keeps running when auto-rotate or GPS use still needs it.
            if ((appState.autoRotate == false) && (appState.useGps == false)) {
                headingSensor.pauseListening();
            }
            mapControl.setRotation(0);
            mapControl.setRotateGesturesEnabled(true);
            setHeadingMode(2);
            // マップヘッディング
            if (mapControl.map != null) {
                // Skipped while the map is not ready, which leaves the images at their previous
                // angles.
                double azimuth = (360.0 - mapControl.map.getCameraPosition().bearing);
                setRotations(azimuth, headingSensor.getHeading());
            }
        } else {
            appState.modeZero = true;
            appState.modeOne = false;
            appState.modeThree = false;
            appState.modeTwo = false;
            if ((appState.autoRotate == false) && (appState.useGps == false)) {
                headingSensor.pauseListening();
            }
            mapControl.setRotation(0);
            mapControl.setRotateGesturesEnabled(false);
            setHeadingMode(0);
            double azimuth = headingSensor.getHeading();
            setRotations(0, azimuth);
        }

        //方位情報の更新
        mapControl.syncHeadings();

        //グリッドの更新
        if (gridView.visible == true) {
            gridView.refreshBounds();
        }
        // 方向線
        if (directionLine.visible == true) {
            directionLine.invalidate();
        }
        appState.save();
    }

    // ビュー生成
    void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as parent adds the layout's children to this FrameLayout, so
        // the lookups below find the images and the button among them.
        View view = inflater.inflate(R.layout.widgetcompass_layout, this);

        baseImage = (ImageView) view.findViewById(R.id.widgetcompassBase);
        arrowImage = (ImageView) view.findViewById(R.id.widgetcompassArrow);
        toggleButton = (Button) view.findViewById(R.id.widgetcompassButton);

        // イメージ画像ロード
        baseImage.setImageBitmap(defaultBaseBitmap);
        arrowImage.setImageBitmap(defaultArrowBitmap);

        if (visible == true) {
            arrowImage.setVisibility(View.VISIBLE);
            baseImage.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            arrowImage.setVisibility(View.INVISIBLE);
            baseImage.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        }

        // トグルボタン（コンパスを押すと方位モードを切り替える）
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHeadingMode();
            }
        });
    }

    // 処理を分けているだけ
    void init(Context context){
        initViews(context);
    }

    // コンパス方位＋地図方位を設定
    void setRotations(double compassHeading, double mapHeading){

        // Does nothing before initViews has found both images; in that case the angles are not
        // stored either.
        if (baseImage == null) return;
        if (arrowImage == null) return;

        this.compassHeading = compassHeading;
        this.mapHeading = mapHeading;

        baseImage.setRotation((float) compassHeading);
        arrowImage.setRotation((float) mapHeading);
    }

    // コントロールビューの表示可否を設定
    void setControlsVisible(boolean makevisible) {

        visible = makevisible;

        // The flag is stored before the null checks, so it is kept even when the views are not
        // there yet.
        if (baseImage == null) return;
        if (arrowImage == null) return;
        if (toggleButton == null) return;

        int visibility;

        if (makevisible == true) {
            visibility = VISIBLE;
        } else {
            visibility = INVISIBLE;
        }

        arrowImage.setVisibility(visibility);
        baseImage.setVisibility(visibility);
        toggleButton.setVisibility(visibility);
    }

    void onHeadingChanged(double bearing) {

        SettingsStore appState = SettingsStore.getInstance();

        // Modes 1 and 3 turn the map to the bearing and the base the other way: bearing 30 sets
        // the map rotation to 30 and the base to 330. Mode 0 keeps the base still and turns the
        // arrow; mode 2 takes the base angle from the map camera.
        if (appState.modeOne == true || appState.modeThree) {
            double azimuth = (360 - bearing);
            setRotations(azimuth, 0);
            mapControl.setRotation(bearing);
        } else if (appState.modeZero == true) {
            double azimuth = 0;
            setRotations(azimuth, bearing);
        } else if (appState.modeTwo == true) {
            // マップヘッディング
            if (mapControl.map != null) {
                double azimuth = (360.0 - mapControl.map.getCameraPosition().bearing);
                setRotations(azimuth, bearing);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reapplies the stored angles on every measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 回転を反映
        updateRotation();
    }

    void setHeadingMode(int mode) {

        // 表示を切り替え
        if (baseImage != null && arrowImage != null) {
            // Mode 3 reuses the rotating base with a fixed arrow; values other than 0 to 3 leave
            // the images as they are but are still stored in headingMode.
            if (mode == 0) {
                baseImage.setImageBitmap(defaultBaseBitmap);
                arrowImage.setImageBitmap(defaultArrowBitmap);
            } else if (mode == 1) {
                baseImage.setImageBitmap(rotatingBaseBitmap);
                arrowImage.setImageBitmap(rotatingArrowBitmap);
            } else if (mode == 2) {
                baseImage.setImageBitmap(lockedBaseBitmap);
                arrowImage.setImageBitmap(lockedArrowBitmap);
            } else if (mode == 3) {
                baseImage.setImageBitmap(rotatingBaseBitmap);
                arrowImage.setImageBitmap(fixedArrowBitmap);
            }
        }

        headingMode = mode;
    }

}
