/*
 * Helpers for network calls and the install id. Every S9 call builds a map of string arguments,
 * and requestToS9Server adds the function name. requestToPHPServer turns the map into a GET query
 * and reads the body, which is then parsed as a flat JSON object into a map of strings. Network
 * and parse failures do not throw: a failed request gives an empty body, parsing that fails, and
 * the com method returns null. All calls block on the network, so callers must run them off the
 * main thread.
 */
package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import jp.co.bravino.Util.LogUtil;

/**
 * Helpers of the SDK: the install's id, requests to the PHP servers, and the S9 server's calls.
 */
public class A9SoftPhoneUtil {

	private static final String TAG_NAME = "A9SoftPhoneUtil";
	/** The S9 server: member auth and the calls' bookkeeping, one function per request. */
	private static final String S9_SERVER_URL = "http://s9.example/s9/s9_api.php";
	private static final String PREFS_NAME = "A9SoftPhoneUtil";
	private static final String KEY_LOG_UUID = "logUUID";

	/**
	 * An id made once per install and kept in the preferences.
	 */
	public static synchronized String logUUID(Context context) {
		// synchronized so that two first calls cannot each make and store a different id. commit()
		// writes before it returns, so the id is stored before it is handed out.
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
		// The query always starts with '?'. A '&' goes before every pair except the first, which
		// is found by the last character still being '?'; for example, {a=1, b=2} gives
		// url?a=1&b=2 in HashMap order. A null key or value throws, and the catch turns that into
		// "".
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
			// getInputStream throws for an HTTP error status, so a 4xx or 5xx answer also ends as
			// "".
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The bytes are collected first and decoded as UTF-8 once, so a multi-byte character
			// split across two reads stays whole.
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

	/**
	 * Member auth: result "0" and the account's sip_username.
	 */
	public static HashMap<String, String> comMembAuth(String idcode, String password,
			String userType, String deviceToken, String progID) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put("idcode", idcode);
		arguments.put("password", password);
		arguments.put("user_type", userType);
		arguments.put("device_token", deviceToken);
		arguments.put("prog_id", progID);
		return requestToS9Server("memb_auth", arguments);
	}

	/**
	 * Registers a call from fromIdcode to toIdcode (idcode and sid: who asks, as in every call): its
	 * id (ccid), tel and tel2.
	 */
	public static HashMap<String, String> comRegSipInfo(String fromIdcode, String toIdcode,
			String idcode, String sid, HashMap<String, String> otherInfo) {
		// otherInfo is copied first, so the fixed keys below override any of the same name, and
		// the caller's map stays unchanged.
		HashMap<String, String> arguments = new HashMap<String, String>(otherInfo);
		arguments.put("from_idcode", fromIdcode);
		arguments.put("to_idcode", toIdcode);
		arguments.put("idcode", idcode);
		arguments.put("sid", sid);
		return requestToS9Server("reg_sip_info", arguments);
	}

	/**
	 * Tells that the waiting call is accepted.
	 */
	public static HashMap<String, String> comStateChange(String ccid, String idcode, String sid) {
		return requestToS9Server("state_change", callArguments(ccid, idcode, sid));
	}

	/**
	 * Tells that the waiting call is declined (state 6).
	 */
	public static HashMap<String, String> comStateChange6(String ccid, String idcode, String sid) {
		return requestToS9Server("state_change6", callArguments(ccid, idcode, sid));
	}

	/**
	 * The call waiting for toIdcode: cti_com_id, from_idcode, from_tel, to_tel, is_livechat.
	 */
	public static HashMap<String, String> comGetWaitingInfo(String toIdcode, String idcode, String sid) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put("to_idcode", toIdcode);
		arguments.put("idcode", idcode);
		arguments.put("sid", sid);
		return requestToS9Server("get_waiting_info", arguments);
	}

	/**
	 * The call's progress: talking_now, state, my_po_new.
	 */
	public static HashMap<String, String> comSearchTalk(String ccid, String idcode, String sid) {
		return requestToS9Server("search_talk", callArguments(ccid, idcode, sid));
	}

	/**
	 * Holds the three arguments that the calls about one existing call share; the call id is sent
	 * under cti_com_id.
	 */
	private static HashMap<String, String> callArguments(String ccid, String idcode, String sid) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put("cti_com_id", ccid);
		arguments.put("idcode", idcode);
		arguments.put("sid", sid);
		return arguments;
	}

	/**
	 * GET the S9 server's function; its JSON object as a map of strings, or null on failure.
	 */
	private static HashMap<String, String> requestToS9Server(String function, HashMap<String, String> arguments) {
		// Adds function_name to the map it is given, which changes that map. Each caller here
		// passes a map built for this one request.
		arguments.put("function_name", function);
		String body = requestToPHPServer(S9_SERVER_URL, arguments);
		try {
			// An empty or non-JSON body throws JSONException here. getString converts every value
			// to text, so {"result":0} gives "0" and a nested object gives its JSON text.
			JSONObject json = new JSONObject(body);
			HashMap<String, String> result = new HashMap<String, String>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				result.put(key, json.getString(key));
			}
			return result;
		} catch (Exception e) {
			LogUtil.i(TAG_NAME, function + " error: " + e);
			return null;
		}
	}
}
