/*
 * Base activity that hides the title bar and registers a proximity-sensor listener. While
 * something is near, the listener dims the window and blocks all key and touch input; when it is
 * far, it restores the saved brightness and window flags. onCreate also obtains the shared
 * SettingsInfoManager that the gender helpers read, so subclasses must let onCreate run before
 * calling them.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class ActivityCommon extends Activity {

	private static final String TAG_NAME = "ActivityCommon";

	protected SettingsInfoManager siManager = null;

	//	sensor系のオブジェクト
	private SensorManager sensorManager;
	private SensorEventListener sensorListener;
	private List<Sensor> sensors;
	
	//	近接センサで液晶を消すためのオブジェクト
	protected boolean mTouchable = true;
	/**
	 * Null until the first sensor event; that first event copies the window's current attributes
	 * and saves the defaults.
	 */
	private WindowManager.LayoutParams params = null;
	/**
	 * Window flags captured on the first sensor event and written back whenever the sensor reads
	 * far.
	 */
	private int defaultFlags = 0;

	/**
	 * Brightness to restore on far. A captured value of 0 or less is replaced with 0.8.
	 */
	private float defaultBrightness = 0;

	
	//	KeyEventの制限
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While input is blocked, every key event is swallowed. Otherwise only BACK key-down is
		// dropped, so BACK never reaches the activity through this path, while BACK key-up and all
		// other keys still pass.
		if (!mTouchable || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) return false;	//	TODO:	KEYCODE_BACKの長押しをここでハジいちゃってるけどよい？
		return super.dispatchKeyEvent(event);
	}
	//	TouchEventの制限
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false without calling super keeps touches from reaching any view while the
		// sensor reads near.
		if (!mTouchable) return false;
		return super.dispatchTouchEvent(ev);
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		
		//	タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//	近接センサ
		setSensorProximity();

		//	SI 
		if (siManager == null) {
			// Fetched only when a subclass has not already assigned it.
			siManager = SettingsInfoManager.sharedManager(this);
		}

	}
	
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
		super.onDestroy();
	}

	protected final void setSensorProximity() {
		// センサーの準備
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// 受話口（プロキシミティ、近接センサ）
		sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		// On a device without a proximity sensor no listener is registered, and
		// unsetSensorProximity then does nothing.
		if (sensors.size() > 0) {
			// リスナー登録
			sensorListener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
						onProximitySensorChanged(event.values[0]);
					}
				}
			};
			// Only the first proximity sensor in the list is used, at UI delay rate. Subclasses
			// must pair this with unsetSensorProximity, or the listener stays registered.
			sensorManager.registerListener(sensorListener, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	protected final void unsetSensorProximity() {
		// 登録したものを解除
		if (this.sensors != null && this.sensors.size() > 0) {
			// Unregisters the same listener and sensor that setSensorProximity used. If the sensor
			// list was never filled, nothing happens.
			sensorManager.unregisterListener(sensorListener, sensors.get(0));
		}
		
	}
	
	private void onProximitySensorChanged(float dst) {
		if (this.params == null) {
			this.params = this.getWindow().getAttributes();
			this.defaultFlags = this.params.flags;

			this.defaultBrightness = this.params.screenBrightness;
			LogUtil.i("", "defaultBrightness=" + this.defaultBrightness);
			// For example, a window whose brightness is -1 (no override) would otherwise be
			// restored to -1; here it comes back at 0.8 instead.
			if (this.defaultBrightness <= 0) {
				this.defaultBrightness = .8f;
			}
		}

		// A reading such as 5.0 counts as far: flags and brightness are restored and input is
		// allowed. A reading of 0.0 dims the window to 0.05 and blocks input. The near branch
		// changes only brightness, not flags.
		if (dst > 0) {
			// 検知範囲が0より大きい
			this.params.flags = this.defaultFlags;
			// 暗さ。-1は無効。0〜1の値。0が暗く1が最大値。
			this.params.screenBrightness = this.defaultBrightness;
			this.getWindow().setAttributes(params);
			this.mTouchable = true;

		} else {
			// 検知範囲が0以下
			this.params.screenBrightness = .05f;
			this.getWindow().setAttributes(params);
			this.mTouchable = false;
		}
	}

	/**
	 * 指定したviewが持っているリソース類をNullPointerException以外を起こさないレベルで解除
	 * imgButtonが持っているbitmap, seekBarが持っているdrawableなど
	 * ActivityのonDestroyから継承したviewを渡す。
	 * @param view
	 */
	private static final void cleanupView(View view)
	{
		// ImageButton is tested before ImageView because it is a subclass; both branches clear the
		// image drawable.
		if(view instanceof ImageButton) {
			ImageButton ib = ((ImageButton) view);
			ib.setImageDrawable(null);
		}
		else if(view instanceof ImageView) {
			ImageView iv = ((ImageView) view);
			iv.setImageDrawable(null);
		}
		else if(view instanceof SeekBar) {
			SeekBar sb = ((SeekBar) view);
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		else if(view instanceof OriginalBtn) {
			OriginalBtn iv = ((OriginalBtn) view);
			iv.setImageDrawable(null);
		}

		// Applied to every view, whatever its type, after the type-specific clearing above.
		view.setBackgroundDrawable(null);

		// Recurses depth-first, so a whole view tree is cleared from the root passed in.
		if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			int size = vg.getChildCount();
			for(int i=0;i<size;++i) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	/**
	 * 女性かどうか
	 * @return boolean
	 */
	protected boolean isFemale()
	{
		//	カスタマイズモードも女性として扱う
		AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
		LogUtil.i(TAG_NAME, "gender="+gender.toString());
		// Returns true for both Female and Cust, whereas isCust returns true only for Cust.
		return (gender == AppConst.UserGenderFlag.Female || gender == AppConst.UserGenderFlag.Cust);
	}

	/**
	 * カスタマイズモードの場合
	 * @return boolean
	 */
	protected boolean isCust()
	{
		AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
		LogUtil.i(TAG_NAME, "gender="+gender.toString());
		return (gender == AppConst.UserGenderFlag.Cust);
	}
	
	/**
	 * ユーザーの性別を取得する
	 * @return UserGenderFlag
	 */
	protected AppConst.UserGenderFlag getUserGenderFlag()
	{
		return siManager.getUserGenderFlag();
	}

	/**
	 * php serverにリクエストを送信する汎用的な関数
	 * @param urlString
	 * @param parameter
	 * @return
	 */
	protected String requestToPHPServerOnThread(String urlString, HashMap<String, String> parameter)
	{
		// Passes straight through to CommonUtils with the same URL and parameter map.
		return CommonUtils.requestToPHPServerOnThread(urlString, parameter);
	}
	
}
