/*
 * Captures camera preview frames off screen and compresses each one to JPEG at the current picture
 * level. Each JPEG goes into a bounded queue and also to LiveChatCallback_v2.onDrawRecorderView.
 * start() opens the camera and stop() closes it. Changing the level or the facing reopens the
 * camera, but only while started. The public methods are synchronized, so opening, closing and
 * reopening never interleave.
 */
package jp.co.bravino.MediaCtrler;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * VideoRecorder2クラス
 * <br>
 * カメラのプレビュー画像を画質に応じたJPEGに圧縮してキューへ入れるクラス
 */
@SuppressWarnings("deprecation")
public class VideoRecorder2 {
	private static final String TAG_NAME = "VideoRecorder2";

	/**
	 * 画質: 大きさとJPEG品質
	 */
	public enum PICTURE_LEVEL {
		/**
		 * Each level holds the preview width, the height and a JPEG quality from 0 to 100. MID
		 * differs from LOW only in quality.
		 */
		MIN(176, 144, 30), LOW(320, 240, 40), MID(320, 240, 60), HIGH(640, 480, 60), MAX(640, 480, 80), WIFI(640, 480, 90);

		final int width;
		final int height;
		final int quality;

		PICTURE_LEVEL(int width, int height, int quality) {
			this.width = width;
			this.height = height;
			this.quality = quality;
		}
	}

	private PICTURE_LEVEL pictureLevel;
	private Queue<byte[]> recordQueue;
	private Camera camera;
	private SurfaceTexture texture;
	private boolean useFrontCamera = false;
	private int orientation = 0;
	/**
	 * This flag is true only after a successful open. forceToReopenCamera checks it, so settings
	 * changed while stopped wait for the next start().
	 */
	private boolean isStart = false;

	public VideoRecorder2(PICTURE_LEVEL pictureLevel, int qlen) {
		this.pictureLevel = pictureLevel;
		this.recordQueue = new Queue<byte[]>(qlen);
	}

	public Queue<byte[]> getQueue() {
		return recordQueue;
	}

	/**
	 * 撮影の開始
	 * @return カメラを開けなかった場合false
	 */
	public synchronized boolean start() {
		LogUtil.v(TAG_NAME, "start()");
		isStart = openCamera();
		return isStart;
	}

	/**
	 * 撮影の停止
	 */
	public synchronized void stop() {
		LogUtil.v(TAG_NAME, "stop()");
		isStart = false;
		closeCamera();
	}

	public synchronized void setPictureLevel(PICTURE_LEVEL pictureLevel) {
		this.pictureLevel = pictureLevel;
		forceToReopenCamera();
	}

	public synchronized void changeCameraPosition(boolean useFrontCamera) {
		this.useFrontCamera = useFrontCamera;
		forceToReopenCamera();
	}

	public synchronized void changeCameraOrientation(int orientation) {
		this.orientation = orientation;
		// While stopped, the orientation is only stored, and openCamera applies it on the next
		// open.
		if (camera != null) {
			camera.setDisplayOrientation(orientation);
		}
	}

	public synchronized void forceToReopenCamera() {
		if (isStart) {
			closeCamera();
			isStart = openCamera();
		}
	}

	private boolean openCamera() {
		int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int id = -1;
		// Takes the first camera whose facing matches, and the id < 0 test ends the loop at that
		// hit. With no match, Camera.open() is used instead, which returns null when there is no
		// back camera, so start() returns false.
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
			}
		}
		try {
			camera = id < 0 ? Camera.open() : Camera.open(id);
			if (camera == null) {
				return false;
			}
			Camera.Parameters params = camera.getParameters();
			// setParameters throws a RuntimeException for a preview size the device does not
			// support. The catch below turns that into false, after releasing what was opened.
			params.setPreviewSize(pictureLevel.width, pictureLevel.height);
			params.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(params);
			camera.setDisplayOrientation(orientation);
			// 画面に表示しないためオフスクリーンのテクスチャへプレビューする
			texture = new SurfaceTexture(0);
			camera.setPreviewTexture(texture);
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					onFrame(data, cam);
				}
			});
			camera.startPreview();
			return true;
		} catch (RuntimeException | IOException e) {
			LogUtil.e(TAG_NAME, "camera open error: " + e);
			closeCamera();
			return false;
		}
	}

	private void onFrame(byte[] data, Camera cam) {
		// The size is read from the camera's current parameters, so the NV21 buffer is read at the
		// size it was captured at. The quality comes from pictureLevel.
		Camera.Size size = cam.getParameters().getPreviewSize();
		YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A frame that fails to compress is dropped, and nothing is queued or drawn.
		if (image.compressToJpeg(new Rect(0, 0, size.width, size.height), pictureLevel.quality, jpeg)) {
			byte[] buf = jpeg.toByteArray();
			recordQueue.queueEnqueue(buf);
			LiveChatCallback_v2.onDrawRecorderView(buf);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// Clears the callback first, then stops the preview and releases the camera. Setting
			// both fields to null makes a second close do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (texture != null) {
			texture.release();
			texture = null;
		}
	}
}
