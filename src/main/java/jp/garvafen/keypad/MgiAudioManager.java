/*
 * Switches the device audio mode between an in-call mode used at start and a communication mode
 * used while talking, through Android's AudioManager fetched afresh from the stored context on
 * every call. The plain variants set the mode once and log it. The retrying variants set the mode
 * again and read it back, pausing 300 ms between tries, until it sticks or the try count runs out.
 * The talking variant with a volume flag also sets the player stream volume and requests audio
 * focus. Every instance method returns without effect when the context is null, and the static
 * volume reader reports -1 in that case.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.media.AudioManager;

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;

public class MgiAudioManager {

	private Context context;

	public MgiAudioManager(Context context)
	{
		this.context = context;
	}

	/**
	 * isAudioModeInTalkingOrig and the retry loops compare the mode they read back against these
	 * two values to decide whether the switch worked.
	 */
	private final static int APP_AUDIO_MODE_INITIAL = AudioManager.MODE_IN_CALL;
	private final static int APP_AUDIO_MODE_IN_TALKING = AudioManager.MODE_IN_COMMUNICATION;

	public void initializeAudioModeOrig()
	{
		if (context == null) return;

		//AudioManagerの取得
		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		LogUtil.i("",  "before audio mode="+am.getMode());
		am.setMode(APP_AUDIO_MODE_INITIAL);
		LogUtil.i("",  "after audio mode="+am.getMode());
	}

	public void setAudioModeInTalkingOrig()
	{
		if (context == null) return;

		//AudioManagerの取得
		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		LogUtil.i("",  "before audio mode="+am.getMode());
		am.setMode(APP_AUDIO_MODE_IN_TALKING);
		LogUtil.i("",  "after audio mode="+am.getMode());
	}

	public boolean isAudioModeInTalkingOrig()
	{
		// False here means there is no context, not that some other mode was confirmed.
		if (context == null) return false;

		//AudioManagerの取得
		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		int mode = am.getMode();
		LogUtil.i("MgiAudioManager", "getMode=" + mode);
		return mode == APP_AUDIO_MODE_IN_TALKING;
	}

	/* 以下注意点
	ユーザーの最適な着信音は、4 個の独立した音量レベルによって制御されます。
	着信音
	通知音
	メディアとゲームコンテンツ
	アラーム時計アラーム

	定数AudioManager.STREAM_MUSICメディアの音量を調整します。
	定数AudioManager.STREAM_ALARM[ 時計 ] アラームの音を調整します。
	*/
	public static int getStreamLevel(Context context)
	{
		// -1 lies below any real volume index, so callers can tell the missing-context case apart
		// from a silent stream.
		if(context == null)
		{
			return -1;
		}

		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		LogUtil.i("MgiAudioManager", "volume=" + volume);

		return volume;
	}

	public void setAudioModeInTalkingOld() {
		if (context == null) return;

		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// モードが反映されるまで最大10回試す
		int try_count_of_mode_change=10;
		// With 10 tries the loop makes at most 10 setMode calls and 9 sleeps, so it waits about
		// 2.7 s before giving up quietly with whatever mode is current.
		while(true)
		{
			LogUtil.i("",  "before audio mode="+am.getMode());
			am.setMode(APP_AUDIO_MODE_IN_TALKING);
			LogUtil.i("",  "after audio mode="+am.getMode());

			if(am.getMode() == APP_AUDIO_MODE_IN_TALKING)
			{
				break;
			}

			--try_count_of_mode_change;
			if(try_count_of_mode_change <= 0)
			{
				break;
			}

			LogUtil.i("",  "retry: state not changed.");
			// An interrupt is only printed, and the loop keeps counting down, so it still ends
			// after the tenth try.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAudioModeInTalking(boolean isKeepVolume)
	{
	   if (context == null) return;

	   AudioManager am;
	   am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

	   // モードが反映されるまで最大10回試す
	   int try_count_of_mode_change=10;

	   while(true)
	   {
		   LogUtil.i("",  "before audio mode="+am.getMode());
		   am.setMode(APP_AUDIO_MODE_IN_TALKING);
		   LogUtil.i("",  "after audio mode="+am.getMode());

		   if(am.getMode() == APP_AUDIO_MODE_IN_TALKING)
		   {
			   break;
		   }

		   --try_count_of_mode_change;
		   if(try_count_of_mode_change <= 0)
		   {
			   break;
		   }

		   LogUtil.i("",  "retry: state not changed.");
		   try {
			   Thread.sleep(300);
		   } catch (InterruptedException e) {
			   e.printStackTrace();
		   }
	   }

		LogUtil.i("MgiAudioManager", "isKeepVolume=" + isKeepVolume);
	   // 音量を維持しない場合は一旦0にする
	   if(!isKeepVolume)
	   {
	      // Without volume keeping, the stream drops to 0 before focus is requested and is raised
	      // to its maximum afterwards, using the stream type from MediaCtrlerConf for both steps.
	      am.setStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType(), 0, 0);
	   }
	   LogUtil.i("",  "audio getStreamVolume="+am.getStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType()));

	   // オーディオフォーカスを取得する
	   int result = am.requestAudioFocus(null, MediaCtrlerConf.getAudioPlayerStreamType(), AudioManager.AUDIOFOCUS_GAIN);
	   // The focus result is only logged, so a denied request does not stop the volume change
	   // below.
	   if (
			   result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
			   )
	   {
	      LogUtil.i("",  "requestAudioFocus result = AUDIOFOCUS_REQUEST_GRANTED");
	   }
	   else
	   {
	      LogUtil.i("",  "requestAudioFocus result = "+result);
	   }

	   // 音量を最大にする
       if(!isKeepVolume)
       {
          am.setStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType(), am.getStreamMaxVolume(MediaCtrlerConf.getAudioPlayerStreamType()), 0);
       }

       LogUtil.i("",  "audio getStreamVolume="+am.getStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType()));
	}

	public void initializeAudioMode() {
		if (context == null) return;

		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// モードが反映されるまで最大3回試す
		int try_count_of_mode_change=3;
		// There are only 3 tries here: at most 3 setMode calls and 2 sleeps, about 0.6 s before
		// returning.
		while(true)
		{
			LogUtil.i("",  "before audio mode="+am.getMode());
			am.setMode(APP_AUDIO_MODE_INITIAL);
			LogUtil.i("",  "after audio mode="+am.getMode());

			if(am.getMode() == APP_AUDIO_MODE_INITIAL)
			{
				break;
			}

			--try_count_of_mode_change;
			if(try_count_of_mode_change <= 0)
			{
				break;
			}

			LogUtil.i("",  "retry: state not changed.");
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
