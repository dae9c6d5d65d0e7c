/*
 * Static logging wrapper around android.util.Log, gated by shared static state: mIsShowLog,
 * switched by setDebugMode, and mLogLevel, the minimum level written. Every public level method
 * funnels into outputLog. outputLog replaces an empty tag, prefixes the caller's class, method and
 * line read from the current thread's stack, and forwards to the matching Log call only when the
 * level passes. Because the state is static, one setDebugMode call affects every caller in the
 * process.
 */
package jp.co.bravino.Util;

import android.util.Log;

/*****************************************************************************************
 * クラス名 : LogUtil
 * 説明 : LogCat出力を行うためのログ出力クラス
 *        デバッグモード時のみ、設定されたログレベル以上のメッセージを出力する。
 *
 ******************************************************************************************/
public class LogUtil{
    private static final String TAG_NAME_WHEN_EMPTY= "SOFTPHONE_API";
    /**
     * Lowest level by default, so once logging is enabled every level passes until a higher
     * threshold is set.
     */
    private static SoftPhoneLogLevel mLogLevel = SoftPhoneLogLevel.v;
    /**
     * Off by default: nothing is written until setDebugMode(true) is called.
     */
    private static boolean mIsShowLog = false;
    
    
    /**
     * outputLog compares these values, and a message passes when its value is at least
     * mLogLevel's. For example, with mLogLevel w (3), an i (2) message is dropped and an e (4)
     * message is written.
     */
    public enum SoftPhoneLogLevel
    {
        v(0),
        d(1),
        i(2),
        w(3),
        e(4);
        
        private int value;
        
        private SoftPhoneLogLevel(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    }
    
    @Deprecated
    public static void setLogOutputMode(boolean isOutputToFile, String filePath)
    {
    }
    
    @Deprecated
    public static void setLogOutputMode(
            boolean isOutputToFile, String filePath, SoftPhoneLogLevel logLevel)
    {
        mLogLevel = logLevel;
    }
    
    public static void setDebugMode(boolean isDebugMode)
    {
        if(isDebugMode)
        {
            // ログを出す
            mIsShowLog = true;
        }
        else
        {
            // ログを出さない
            mIsShowLog = false;
        }
    }
    
    /**
     * Disabling leaves the stored level untouched, and only enabling replaces it. logLevel must be
     * non-null when enabling, because outputLog calls getValue on mLogLevel on every call.
     */
    public static void setDebugMode(boolean isDebugMode, SoftPhoneLogLevel logLevel)
    {
        if(isDebugMode)
        {
            // ログを出すかつログレベルを設定
            mLogLevel = logLevel;
            mIsShowLog = true;
        }
        else
        {
            // ログを出さない
            mIsShowLog = false;
        }
    }
    
    @Deprecated
    public static int v(final String tag, final String msg)
    {
        return outputLog(Log.VERBOSE, tag, msg, null);
    }

    @Deprecated
    public static int v(final String tag, final String msg, final Throwable tr)
    {
        return outputLog(Log.VERBOSE, tag, msg, tr);
    }

    @Deprecated
    public static int d(final String tag, final String msg)
    {
        return outputLog(Log.DEBUG, tag, msg, null);
    }

    @Deprecated
    public static int d(final String tag, final String msg, final Throwable tr)
    {
        return outputLog(Log.DEBUG, tag, msg, tr);
    }

    @Deprecated
    public static int i(final String tag, final String msg)
    {
        return outputLog(Log.INFO, tag, msg, null);
    }

    @Deprecated
    public static int i(final String tag, final String msg, final Throwable tr)
    {
        return outputLog(Log.INFO, tag, msg, tr);
    }

    @Deprecated
    public static int w(final String tag, final String msg)
    {
        return outputLog(Log.WARN, tag, msg, null);
    }

    @Deprecated
    public static int w(final String tag, final String msg, final Throwable tr)
    {
        return outputLog(Log.WARN, tag, msg, tr);
    }

    @Deprecated
    public static int e(final String tag, final String msg, final Throwable tr)
    {
        return outputLog(Log.ERROR, tag, msg, tr);
    }

    @Deprecated
    public static int e(final String tag, final String msg)
    {
        return outputLog(Log.ERROR, tag, msg, null);
    }
    
    private static int outputLog(int logLevel, String tag, String msg, Throwable tr){
        
        // Stays 0 when debug mode is off, when the level is below the threshold, or when logLevel
        // matches no case below.
        int result = 0;

        if(mIsShowLog)
        {
            if (tag == null || tag.equals("")) {
                tag = TAG_NAME_WHEN_EMPTY;
            }
            
            String message = null;
            
            // A null msg still logs the caller location alone. For example, a call from
            // Queue.queueClear with msg "x" yields "<<Queue#queueClear:N>> x", where N is the
            // caller's source line.
            if(msg != null)
            {
                message = getStackTraceInfo() + msg;
            }
            else
            {
                message = getStackTraceInfo();
            }
    
            // Maps the Android priority to the matching SoftPhoneLogLevel for the threshold check.
            // Any other int is silently dropped.
            switch(logLevel){
            case Log.VERBOSE:
                if(SoftPhoneLogLevel.v.getValue() >= mLogLevel.getValue())
                {
                    result = tr == null ? Log.v(tag, message) :Log.v(tag, message, tr);
                }
                break;
                
            case Log.DEBUG:
                if(SoftPhoneLogLevel.d.getValue() >= mLogLevel.getValue())
                {
                    result = tr == null ? Log.d(tag, message) :Log.d(tag, message, tr);
                }
                break;
                
            case Log.INFO:
                if(SoftPhoneLogLevel.i.getValue() >= mLogLevel.getValue())
                {
                    result = tr == null ? Log.i(tag, message) :Log.i(tag, message, tr);
                }
                break;
                
            case Log.WARN:
                if(SoftPhoneLogLevel.w.getValue() >= mLogLevel.getValue())
                {
                    result = tr == null ? Log.w(tag, message) :Log.w(tag, message, tr);
                }
                break;
                
            case Log.ERROR:
                if(SoftPhoneLogLevel.e.getValue() >= mLogLevel.getValue())
                {
                    result = tr == null ? Log.e(tag, message) :Log.e(tag, message, tr);
                }
                break;
            default:
                break;
            }
        }
        return result;
    }
    
    private static String getStackTraceInfo()
    {
        String methodName = "";
        String fileName = "";
        int lineNumber = 0;
        
        // Index 5 depends on the exact frame depth: getStackTraceInfo, outputLog and one public
        // level method sit between this frame and the caller. Calling outputLog or this method
        // from any other path would report the wrong frame.
        final StackTraceElement[] st = Thread.currentThread().getStackTrace();  

        // 呼び出し元のログ出力を行ったメソッドの要素
        StackTraceElement topElement = st[5];  
        
        String fullName = topElement.getClassName();
        
        // Keeps only the simple class name, e.g. "jp.co.bravino.Util.Queue" becomes "Queue". A
        // nested class keeps its "$" suffix.
        fileName = fullName.substring(fullName.lastIndexOf(".")+1);
        methodName = topElement.getMethodName();
        lineNumber = topElement.getLineNumber();
        
        return "<<" + fileName +  "#" +methodName + ":" + lineNumber + ">> ";
    }
}
