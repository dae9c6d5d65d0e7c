/*
 * Fetches a list of notices with an HTTP GET in a background loader. loadInBackground encodes the
 * parameter map into a query string, appends it to the base URI, reads the whole response as text
 * and parses it as JSON, building one InfomationItem per numbered entry. Each item's date is cut
 * to its day part, and its new flag comes from isNewMessage, which compares the full timestamp
 * with the moment loading started. The result is null on a bad URL, an I/O error, malformed
 * top-level JSON or a non-200 response.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.bravino.Util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InfomationListLoader extends AsyncTaskLoader<List<InfomationItem>>{
	private HashMap<String, String> _parameter;
	private String _uri;
	private String TAG_NAME = "InfomationListLoader";

	/**
	 * コンストラクタ
	 *
	 * @param context: コンテキスト
	 * @param uri: 対象のURL（ドメイン&パスのみ）
	 * @param parameter: url parameter セット。引数無しの場合はnull指定
	 */
	public InfomationListLoader(Context context, String uri,  HashMap<String, String> parameter) {
		super(context);
		_uri = uri;
		_parameter = parameter;
		// A null map is replaced by an empty one, so the encoding loop runs zero times and the URL
		// ends in a bare "?".
		if (_parameter == null) _parameter = new HashMap<String, String>();
	}

	@Override
	public List<InfomationItem> loadInBackground() {
		String url_param_str = "";

		//######## GETのparamをSetしていく ########//
		for (Map.Entry<String,String> param_set : _parameter.entrySet()) {
			// "&" goes only between pairs, so {a=1, b="x y"} becomes "a=1&b=x+y"; the pair order
			// follows HashMap iteration, not insertion.
			if (url_param_str.length() > 0) url_param_str += "&";
			try {
				url_param_str += URLEncoder.encode(param_set.getKey(), "UTF-8");
				url_param_str += "=";
				url_param_str += URLEncoder.encode(param_set.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.i(TAG_NAME, "URLencoder.encode error. key=" + param_set.getKey() + ", value =" + param_set.getValue());
				e.printStackTrace();
			}
		}
		//######## GETのURLを生成する ########//
		URL requestUrl = null;

		try {
			// The "?" is always appended, even when no parameters were given.
			requestUrl = new URL(_uri + "?" + url_param_str);
		} catch (MalformedURLException e) {
			LogUtil.i(TAG_NAME, "invalid URL : " + _uri);
			return null;
		}
		// Taken once before the request, so every item is judged against the same instant.
		Date currentDate = new Date();
		List<InfomationItem> retList = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "close");
			conn.connect();

			// 取得状況を返す
			int state = conn.getResponseCode();
			LogUtil.i(TAG_NAME, "Responce code : " + state);

			// retList is created only on 200, so any other status returns null, the same as a
			// failure.
			if (state != HttpURLConnection.HTTP_OK) {
				LogUtil.i(TAG_NAME, "HTTP GET Error : code=" + state);
			} else {

	            // Reads with the platform default charset rather than the response's declared one;
	            // each line gets "\n" appended.
	            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String str;
	            while((str = br.readLine()) != null){
	                sb.append(str + "\n");
	            }

	            br.close();

	            str = sb.toString();
	            LogUtil.i(TAG_NAME, "content=" + str);

	            retList = new ArrayList<InfomationItem>();
	            JSONObject obj = new JSONObject(str);
	            // Expects "cnt" plus entries keyed "0" to "cnt-1", each holding time, mess and
	            // title; a missing "cnt" throws JSONException and the whole result becomes null.
	            int cnt = obj.getInt("cnt");
	            for(int i = 0; i < cnt; i++ ) {
	            	InfomationItem item = new InfomationItem();
					// A missing or malformed entry is skipped here, and the remaining entries
					// still load.
					try {
						JSONObject message = obj.getJSONObject(String.valueOf(i));
						String time = message.getString("time");
						String mess = message.getString("mess");
						String title = message.getString("title");
						//　１日はまだ含める
						boolean isNew = isNewMessage(time, currentDate, 24*60*60);
						//yyyy-mm-dd hh:mm:ssとなっているので、yyyy-mm-ddに変更する
						try {
							// Keeps the first ten characters, the yyyy-MM-dd part; a shorter
							// string throws and is kept whole. isNew is computed above from the
							// untrimmed time, since it needs the hours.
							time = time.substring(0, "YYYY-MM-DD".length());
						} catch (Exception e) {
							e.printStackTrace();
						}
						item.setDate(time);
						item.setIsNew(isNew);
						item.setContent(mess);
						item.setTitle(title);
						retList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
			}
		} catch (IOException e) {
			// Any failure while connecting or reading discards partly built items and returns
			// null.
			LogUtil.i(TAG_NAME, "Failed to get content : " + requestUrl);
			retList = null;
		} catch (JSONException e) {
			LogUtil.i(TAG_NAME, "invalid JSON String");
			retList = null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			retList = null;
		} finally {
			if (conn != null) {
				try {
					// Runs on every path after the connection was opened, including the JSON and
					// I/O failures.
					conn.disconnect();
				} catch (Exception ignored) {
				}
			}
		}
		return retList;
	}

	/**
	 * Takes everything after "charset=" in Content-Type as the encoding, so "text/html;
	 * charset=Shift_JIS" gives "Shift_JIS"; without it UTF-8 is used. The buffer is presized when
	 * Content-Length is positive, and null is returned if the loader is reset between chunks.
	 */
	private String readContent(HttpURLConnection urlConnection) throws IOException {
		String contentType = urlConnection.getContentType();
		String encode = "UTF-8";
		if (!TextUtils.isEmpty(contentType)) {
			int index = contentType.indexOf("charset=");
			if (index != -1) {
				encode = contentType.substring(index + "charset=".length());
			}
		}
		InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
		ByteArrayOutputStream outputStream;
		int contentLength = urlConnection.getContentLength();
		if (contentLength > 0) {
			outputStream = new ByteArrayOutputStream(contentLength);
		} else {
			outputStream = new ByteArrayOutputStream();
		}

		byte[] buf = new byte[10 * 1024];
		int read = 0;
		while (-1 != (read = inputStream.read(buf))) {
			if (isReset()) {
				return null;
			}
			if (read > 0) {
				outputStream.write(buf, 0, read);
			}
		}
		return new String(outputStream.toByteArray(), encode);
	}

	/**
	 * The cutoff is the current time minus seconds*1000; with 86400 seconds a post exactly 24
	 * hours old still counts as new because of the >= test. A time that doesn't match the pattern
	 * gives false.
	 */
	private boolean isNewMessage(String time, Date currentDate, long seconds)  {
		boolean isNew;
		try {
			DateFormat formats = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
			Date postDate = formats.parse(time);
			long postTimeMillis = postDate.getTime();
			long currentTimeMillis = currentDate.getTime();
			//　指定した秒以内のものを新しいmessageとして扱う
			currentTimeMillis -= (1000 * seconds);
			if(postTimeMillis >= currentTimeMillis){
				isNew = true;
			} else {
				isNew = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			isNew = false;
		}
		return isNew;
	}
}
