package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.bravino.Util.LogUtil;

/**
 * Helpers of the SDK: the install's id, and requests to the PHP servers.
 */
public class A9SoftPhoneUtil {

	private static final String TAG_NAME = "A9SoftPhoneUtil";
	private static final String PREFS_NAME = "A9SoftPhoneUtil";
	private static final String KEY_LOG_UUID = "logUUID";

	/**
	 * An id made once per install and kept in the preferences.
	 */
	public static synchronized String logUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_LOG_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_LOG_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * GET urlString with the arguments as its query; returns the trimmed body, or "" on failure.
	 */
	public static String requestToPHPServer(String urlString, HashMap<String, String> arguments) {
		StringBuilder uri = new StringBuilder(urlString).append('?');
		try {
			for (Map.Entry<String, String> entry : arguments.entrySet()) {
				if (uri.charAt(uri.length() - 1) != '?') {
					uri.append('&');
				}
				uri.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(uri.toString()).openConnection();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8").trim();
		} catch (Exception e) {
			LogUtil.i(TAG_NAME, "request error: " + uri + " " + e);
			return "";
		}
	}
}
