/*
 * Holds the query parameters of a launching URI in one static instance. setUserDefaults fills it,
 * getUserDefaults hands out a clone and resetUserDefaults drops it. openURL, called on a clone
 * from TopActivity.initFlow, clears the flag on the shared instance so the hand-off happens once.
 * It then runs applicationWillTerminate and opens the app package named by app_scheme or views
 * tran_url, ending the app's activities when nothing can be opened. A stream-to-string helper and
 * a logged GET request complete the class.
 */
package jp.garvafen.keypad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.bravino.Util.LogUtil;

public class UrlSchemeInfo implements Serializable, Cloneable{
    private static final String TAG_NAME = "UrlSchemeInfo";

    private static final long serialVersionUID = 1L;
    /**
     * Null until setUserDefaults runs and again after resetUserDefaults. It is the only instance
     * written by this class's static methods and by openURL.
     */
    private static UrlSchemeInfo userDefault = null;
    private String cornerType;
    private String tranURL;
    private String exten;
    private String ctiId;
    private String sipAddr;
    private String appScheme;
    private String phoneCall;
    private boolean useTransportTCP;
    private boolean isValidTranURL;
    /**
     * Parsed from the gender parameter. Any integer is kept as given, so "5" stays 5; only a parse
     * failure falls back to Gender.MALE.
     */
    private int gender;     // Gender の値
    public static class Gender {
        public static final int MALE = 1;
        public static final int FEMALE = 2;
        public static final int CUST = 3;
    }

    public String getExten() {
        return exten;
    }

    public String getCtiId() {return ctiId;}

    public String getCornerType() {
        return cornerType;
    }

    public void setCornerType(String cornerType) {
        this.cornerType = cornerType;
    }

    public String getTranURL() {
        return tranURL;
    }

    public String getAppScheme() {
        return appScheme;
    }

    public String getSipAddr() { return sipAddr; }

    public String getPhoneCall() {
        return phoneCall;
    }

    public boolean isUseTransportTCP() {
        return useTransportTCP;
    }

    public boolean getIsValidTranURL() {
        return isValidTranURL;
    }

    public int getGender(){
        return gender;
    }

    /**
     * Creates the instance even for a null uri, so getUserDefaults then returns one with default
     * fields and isValidTranURL false.
     */
    protected static void setUserDefaults(Uri uri){
        if(userDefault == null){
            userDefault = new UrlSchemeInfo();
        }

        if (uri == null) {
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:uri is null");
        } else {
            String ctiid;
            String urlScheme_cornerType;
            final String urlScheme_tranURL;
            String urlScheme_appScheme;
            final String urlScheme_sipaddr;
            String urlScheme_sipTCP;
            String urlScheme_gender;
            String urlScheme_phoneCall;
            int gender;

            // Concatenating with "" turns a missing parameter into the text "null". tran_url and
            // app_scheme are not concatenated and stay null when absent.
            ctiid = ""+uri.getQueryParameter("cti_id");
            urlScheme_cornerType = ""+uri.getQueryParameter("type");
            urlScheme_tranURL = uri.getQueryParameter("tran_url");
            urlScheme_appScheme = uri.getQueryParameter("app_scheme");
            urlScheme_sipaddr = ""+uri.getQueryParameter("sip_addr");
            urlScheme_sipTCP = ""+uri.getQueryParameter("sip_tcp");
            urlScheme_gender = ""+uri.getQueryParameter("gender");
            urlScheme_phoneCall = ""+uri.getQueryParameter("phone_call");

            // Example: gender=2 gives FEMALE. An absent gender is the text "null", fails to parse
            // and becomes MALE.
            try {
                gender = Integer.parseInt(urlScheme_gender);
            } catch (NumberFormatException e) {
                LogUtil.i(TAG_NAME, "urlscheme: invalid gender format, gender ="+urlScheme_gender);
                gender = Gender.MALE;
            }

            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:cti_id="+ctiid);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:cornerType="+urlScheme_cornerType);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:tranURL="+urlScheme_tranURL);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:appScheme="+urlScheme_appScheme);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:sipAddr="+urlScheme_sipaddr);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:sipTCP="+urlScheme_sipTCP);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:gender="+urlScheme_gender);
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:phoneCall="+urlScheme_phoneCall);

            userDefault.ctiId = ctiid;
            userDefault.cornerType = urlScheme_cornerType;
            userDefault.tranURL = urlScheme_tranURL;
            userDefault.appScheme = urlScheme_appScheme;
            userDefault.sipAddr = urlScheme_sipaddr;
            // Only the exact text "1" enables TCP; an absent parameter reads "null" and gives
            // false.
            userDefault.useTransportTCP = (urlScheme_sipTCP!=null && urlScheme_sipTCP.equals("1"))? true: false;
            userDefault.isValidTranURL = true;
            userDefault.gender = gender;
            userDefault.phoneCall = urlScheme_phoneCall;

            // Url-schemeでLaunchされた際、phone_call パラメータで0が指定されている場合は
            // 遷移先URLへの遷移を無効にする。
            if (urlScheme_phoneCall != null && urlScheme_phoneCall.equals("0")) {
                // Only phone_call exactly "0" disables the hand-off. An absent phone_call reads
                // "null" and leaves it valid.
                userDefault.isValidTranURL = false;
            }
        }
    }

    public static UrlSchemeInfo getUserDefaults(){
        UrlSchemeInfo ret = null;
        if(userDefault != null){
            try {
                // The class implements Cloneable, so Object.clone succeeds and ret is null only
                // when no instance is stored.
                ret = (UrlSchemeInfo)userDefault.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static void resetUserDefaults(){
        if(userDefault != null){
            userDefault = null;
        }
    }

    public void openURL(final Context context){
        // Writes the shared instance rather than this clone, so the next getUserDefaults sees
        // false and TopActivity does not open the target again.
        userDefault.isValidTranURL = false;

        AppDelegate.sharedManager().applicationWillTerminate(context);
        LogUtil.i("DEBUG", "applicationWillTerminate executed.");

        // doInBackground does nothing. The work sits in onPreExecute, which AsyncTask runs on the
        // calling thread before the background step.
        AsyncTask<Object, Integer, Integer> thread = new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return 0;
            }

            /**
             * AsyncTask実行前に起動されるメソッド
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // 外部App、もしくはブラウザで遷移先URLを開く
                moveBackToURL();
            }

            /**
             * AsyncTask完了後に起動されるメソッド
             */
            @Override
            protected void onPostExecute(Integer result) {

            }

            protected void moveBackToURL(){
                // Reads this object's fields, meaning the clone openURL was called on. The shared
                // instance has been changed only in isValidTranURL.
                String urlSchema_tranURL = getTranURL();
                LogUtil.i(TAG_NAME,"tranURL="+urlSchema_tranURL);
                if(urlSchema_tranURL!=null && urlSchema_tranURL.length()!=0){

                    String urlSchema_appScheme = getAppScheme();
                    LogUtil.i(TAG_NAME,"appScheme="+urlSchema_appScheme);
                    // app_scheme is treated as a package name. Any exception while launching it
                    // falls back to viewing tran_url.
                    if(urlSchema_appScheme!=null && urlSchema_appScheme.length()!=0){

                        //・外部Appを起動できれば、そのAppに移動する。
                        //・起動できなければ、tranURLをブラウザで表示する。
                        LogUtil.i(TAG_NAME,"tran With PackageManager");
                        try {
                            PackageManager pm = context.getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(urlSchema_appScheme);
                            context.startActivity(intent);
                        }catch(Exception e){
                            try {
                                LogUtil.e(TAG_NAME, "catch Exception", e);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tranURL));
                                context.startActivity(intent);
                            }catch(ActivityNotFoundException ex){
                                LogUtil.e(TAG_NAME, ex.getMessage());
                                // Reached when no activity can show tran_url; the app's activities
                                // are ended instead.
                                CommonUtils.terminateActivities(context);
                            }
                        }
                    }else{
                        //暗黙的に移動。
                        LogUtil.i(TAG_NAME,"tran With ACTION_VIEW");
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tranURL));
                            context.startActivity(intent);
                        }catch(Exception e){
                            //遷移先のURLが無効である場合
                            LogUtil.i(TAG_NAME,"URLが無効です。:"+tranURL);

                            CommonUtils.terminateActivities(context);
                        }

                    }
                }
            }
        };

        thread.execute(context);
    }

    /**
     * Issues a GET, reads the body before checking the status and logs the outcome. Every failure
     * is caught and logged, and 0 is returned on every path.
     */
    private Integer sendRequestEndFlag(final String tran_tondo_url) {
        LogUtil.i(TAG_NAME, "sendRequestEndFlag#url="+ tran_tondo_url);
        try {
            URL _uri = new URL(tran_tondo_url);
            HttpURLConnection con = (HttpURLConnection) _uri.openConnection();
            con.connect();
            String payload = InputStreamToString(con.getInputStream());
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LogUtil.i(TAG_NAME, "sendRequestEndFlag#リクエスト成功："+payload);
            }else{
                LogUtil.i(TAG_NAME, "sendRequestEndFlag#リクエスト失敗(HttpStatusError)");
            }
        }catch(IOException e){
            LogUtil.i(TAG_NAME, "sendRequestEndFlag#リクエスト失敗(IOException)。");
        }catch(Exception e){
            LogUtil.i(TAG_NAME, "sendRequestEndFlag#リクエスト失敗(Exception)。"+e.getMessage());
        }

        return 0;
    }


    /**
     * Joins lines with no separator and then trims. For example, lines "a" and " b " become "a b".
     */
    public static String InputStreamToString(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String str;

        while (true) {
            if (!((str = br.readLine()) != null)) break;
            sb.append(str);
        }

        br.close();

        return sb.toString().trim();
    }

}
