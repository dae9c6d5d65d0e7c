/*
 * Base activity for screens such as the debug screen. In onCreate it removes the title bar and
 * obtains the shared SettingsInfoManager, and it swallows BACK key-down events. Subclasses can
 * call setSensorProximity and unsetSensorProximity as a pair. While the proximity sensor reports
 * something close, the screen is dimmed and touches are blocked; the saved window state is
 * restored when the object moves away. The gender helpers read the stored flag, so they depend on
 * onCreate having set siManager.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class FragmentActivityCommon extends FragmentActivity {

    /** ログ用TAG */
    private static final String TAG_NAME = "FragmentActivityCommon";

    /** 永続保存情報 */
    protected SettingsInfoManager siManager = null;

    /**
     * Set by setSensorProximity; sensors stays null until that call, and unsetSensorProximity
     * checks for this.
     */
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private List<Sensor> sensors;

    // 近接センサー対応のための変数
    private WindowManager.LayoutParams params = null;
    /**
     * Window flags and brightness are captured on the first proximity event and put back whenever
     * the sensor reports a distance.
     */
    private int defaultFlags = 0;
    private float defaultBrightness = 0;

    /**
     * (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A BACK key-down returns false without calling super, so it never reaches the default
        // back handling. Its key-up and all other events pass through.
        boolean result = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            // バックボタン抑制
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        // タイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (siManager == null) {
            siManager = SettingsInfoManager.sharedManager(this);
        }
    }

    /**
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");

        super.onDestroy();
    }

    /**
     * 近接センサーのオン
     */
    protected final void setSensorProximity() {

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Only the first proximity sensor is used. If the device has none, nothing is registered
        // and the screen is never dimmed.
        sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

        if (sensors.size() > 0) {

            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // values[0] is the reported distance and is passed on unchanged.
                        onProximitySensorChanged(event.values[0]);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };

            // 近接センサーの監視を登録します。
            sensorManager.registerListener(sensorListener, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
        }

    }

    /**
     * 近接センサーのオフ
     */
    protected final void unsetSensorProximity() {
        // 近接センサーの監視を解除します。
        if (sensors != null && sensors.size() > 0) {
            // Unregisters the same listener and sensor registered above. If setSensorProximity was
            // never called, sensors is null and nothing happens.
            sensorManager.unregisterListener(sensorListener, sensors.get(0));
        }
    }

    /**
     * 近接センサーの監視イベント
     * @param dst
     */
    private void onProximitySensorChanged(float dst) {

        // The window attributes are captured once, on the first event, and the same params object
        // is reused for every later change.
        if (params == null) {
            params = getWindow().getAttributes();
            defaultFlags = params.flags;
            defaultBrightness = params.screenBrightness;
            LogUtil.i("", "defaultBrightness=" + defaultBrightness);
            if (defaultBrightness <= 0) {
                // -1=自動モードの場合、近接センサーで消灯したあと元の明るさに戻すことができないので、50%にしておく。
                defaultBrightness = 0.5f;
            }
        }

        // Any positive distance counts as far. For example, 5 restores the saved flags and
        // brightness, while 0 adds FLAG_NOT_TOUCHABLE and sets brightness to 0.1.
        if (dst > 0) {

            // 近接センサーと対象物との距離が離れたことを検出すると、画面明度を元に戻します。
            params.flags = defaultFlags;
            params.screenBrightness = defaultBrightness;  // 値を0にしてはいけない
            getWindow().setAttributes(params);

        } else {

            // 画面を暗くしてタッチを無効にする
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.screenBrightness = 0.1f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * View とその子 View が保持する Drawable の参照を解放する。
     *
     * @param view 処置する View
     */
    private static final void cleanupView(View view) {

        // ImageButton is tested before ImageView because it is also an ImageView; both branches
        // clear the image in the same way.
        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton)view;
            ib.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar sb = (SeekBar)view;
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        } else if (view instanceof OriginalBtn){
            OriginalBtn iv = (OriginalBtn)view;
            iv.setImageDrawable(null);
        }

        // Every view, whether a leaf or a container, loses its background drawable.
        view.setBackgroundDrawable(null);

        // Recurses depth-first into each child so that the whole subtree is cleared.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                View child = vg.getChildAt(i);
                cleanupView(child);
            }
        }
    }

    /**
     * 性別フラグに応じた見た目の制御
     * @return true=女性かこれから false=それ以外
     */
    protected boolean isFemale() {
        AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
        // Cust counts as female here, so this returns true for both Female and Cust; isCust below
        // tells the two apart.
        return (gender == AppConst.UserGenderFlag.Female || gender == AppConst.UserGenderFlag.Cust);
    }

    /**
     * これから状態かどうかを返す
     * @return true=これから false=それ以外
     */
    protected boolean isCust() {
        AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
        return (gender == AppConst.UserGenderFlag.Cust);
    }


}
