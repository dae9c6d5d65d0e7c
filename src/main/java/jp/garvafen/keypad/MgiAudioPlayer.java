/*
 * Plays one bundled audio resource on the voice-call stream at a fixed low volume and restores the
 * previous volume afterwards. The constructor builds and prepares the player, lowering the volume
 * first. start plays only if preparation worked, and stop puts the saved volume back and releases
 * the player, after which start does nothing.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MgiAudioPlayer
{
	private Context context;
	private MediaPlayer player;

	//ストリームの種類（通話中はSTREAM_VOICE_CALL）
	private static int STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;

	//再生前のボリューム保持用
	private int originallyVolume;
	//テキスト読み上げ音のボリューム
	private static int AUDIO_VOLUME = 1;

	public MgiAudioPlayer(Context context, int audioId)
	{
		try {
			this.context = context;
			player = new MediaPlayer();
			player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + audioId));
			player.setAudioStreamType(STREAM_TYPE);
			setVolume();
			// If prepare throws, setVolume has already run, so the stream stays at 1 until stop
			// restores it.
			player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			player.release();
			player = null;
		} catch (SecurityException e) {
			e.printStackTrace();
			player.release();
			player = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			player.release();
			player = null;
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
		}
	}

	public void start()
	{
		if (player != null)
		{
			player.start();
		}
	}

	public void stop()
	{
		//音量をもとに戻す
		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(STREAM_TYPE, originallyVolume, 0);

		//停止
		if(player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
	}

	private void setVolume()
	{
		//音声のボリュームを変更する。
		AudioManager am;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		//元々のボリュームを保持
		originallyVolume = am.getStreamVolume(STREAM_TYPE);
		am.setStreamVolume(STREAM_TYPE, AUDIO_VOLUME, 0);
	}
}
