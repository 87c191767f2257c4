/*
 * Records errors as JSON ".err" files in the app cache directory and later uploads them together
 * as one zip archive. getExceptionHandler copies the cache path, version and edition flags into
 * static fields and returns one shared uncaught-exception handler. logError reads those statics,
 * so it writes nothing until getExceptionHandler has run. reportError gathers the error files,
 * zips and posts them, and deletes them only when a response stream comes back. The handler sends
 * each uncaught exception to logError and then to an optional listener.
 */
package com.obdetor.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obdetor.common.filter.FileExtFilter;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtils {

    private static final String TAG = ErrorUtils.class.getSimpleName();
    /**
     * Built with the "err" extension that logError gives its files; reportError lists the cache
     * directory through it.
     */
    private final static FileExtFilter errFileFilter = new FileExtFilter(new String[] { "err" }, false);
    
    /**
     * Stays null until getExceptionHandler runs; logError checks it to detect that nothing has
     * been set up yet.
     */
    private static String mCacheDir = null;
    /**
     * One instance for the whole process; each getExceptionHandler call resets its context and
     * returns this same object.
     */
    private static ErrorExceptionHandler mExceptionHandler = new ErrorExceptionHandler();
    private static int versionCode = 0;
    private static String versionName = null;
    private static boolean isPro = false;
    /**
     * When true, logError returns at once and no error file is written.
     */
    private static boolean isDebug = false;
	private static boolean isFet = false;
    
    private static class ErrorLogVO {
    	private long errorLogId;
    	private String errorLogKey;
    	private String threadName;
    	private long errorTime;

    	private String board;
    	private String brand;
    	private String device;
    	private String display;
    	private String fingerPrint;
    	private String host;
    	private String id;    	
    	private String model;
    	private String product;
    	private String tags;
    	private String type;    	
    	private String user;
    	private String versionIncremental;
    	private String versionRelease;
    	private String versionSDK;
    	private long versionCode;
    	private String versionName;
    	
    	/**
    	 * Holds "Pro" or "Free", with "(FET)" appended when that flag is set, e.g. "Pro(FET)".
    	 */
    	private String editon;
    	private String stackTrace;
    	private long buildTime;
    	
    	/**
    	 * Numeric fields are always written, while null string fields are left out, so a reader
    	 * must treat a missing key as absent.
    	 */
    	public JSONObject toJSON() throws JSONException {
    		JSONObject json = new JSONObject();
    		json.put("ErrorLogId", errorLogId);
    		if (errorLogKey != null) json.put("ErrorLogKey", errorLogKey);
    		if (threadName != null) json.put("ThreadName", threadName);
    		json.put("ErrorTime", errorTime);
    		if (board != null) json.put("Board", board);
    		if (brand != null) json.put("Brand", brand);
    		if (device != null) json.put("Device", device);
    		if (display != null) json.put("Display", display);
    		if (fingerPrint != null) json.put("FingerPrint", fingerPrint);
    		if (host != null) json.put("Host", host);
    		if (id != null) json.put("Id", id);
    		if (model != null) json.put("Model", model);
    		if (product != null) json.put("Product", product);
    		if (tags != null) json.put("Tags", tags);
    		if (type != null) json.put("Type", type);
    		if (user != null) json.put("User", user);
    		if (versionIncremental != null) json.put("VersionIncremental", versionIncremental);
    		if (versionRelease != null) json.put("VersionRelease", versionRelease);
    		if (versionSDK != null) json.put("VersionSDK", versionSDK);
    		json.put("VersionCode", versionCode);
    		if (versionName != null) json.put("VersionName", versionName);
    		if (editon != null) json.put("Editon", editon);
    		if (stackTrace != null) json.put("StackTrace", stackTrace);
    		json.put("BuildTime", buildTime);    		
    		return json;
    	}    	
    }

    /**
     * Must run before logError can write anything; each call overwrites the statics with values
     * read from this context.
     */
    public static ErrorExceptionHandler getExceptionHandler(Context context) {
        mCacheDir = context.getCacheDir().getPath();
        versionCode = SysUtils.getVersionCode(context);
        versionName = SysUtils.getVersionName(context);
        isPro = SysUtils.isProEdition(context);
        isDebug = SysUtils.isDebuggable(context);
        isFet = SysUtils.isFetEdition(context);

        // Kept only so the listener can be handed a context when a crash arrives.
        mExceptionHandler.setContext(context);
        return mExceptionHandler;
    }
        
    /**
     * Report error to remote server
     * 
     * @param context - Context
     * @param url - Remote server's url
     */
    public static void reportError(Context context, String url) {
        // listFiles gives null if the cache path can't be listed; that case and an empty list both
        // end here without any network call.
        File[] files = context.getCacheDir().listFiles(errFileFilter);        
        if (files == null || files.length == 0) {
            return;
        }
        
        boolean isSuccessful = false;
        File zipFile = null;
        try {
            // The archive sits in the cache directory too, but its ".zip" name keeps errFileFilter
            // from collecting it on a later run.
            String zipPathname = context.getCacheDir().getPath()
                    + File.separator + System.currentTimeMillis() + ".zip";
            zipFile = ZipUtils.zipFiles(files, zipPathname);
            
            InputStream ins = HttpUtils.postFile(url, zipFile, context);
            // Success means only that postFile returned a stream; the response body is never read.
            isSuccessful = ins != null;
            IOUtils.closeQuietly(ins);
            LogUtils.d(TAG, "Report Status: " + isSuccessful);
        } catch (Exception e) {
        	LogUtils.e(TAG, "", e);        	
        } finally {
            // The archive is removed on success and failure alike; deleteQuietly also accepts the
            // null left when zipFiles throws.
            FileUtils.deleteQuietly(zipFile);
            // Error files are only removed once the upload went through
            if (isSuccessful) {
                for (File file : files) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    public static void logError(String threadName, String message, Throwable ex) {
    	if (isDebug) {
    		return;
    	}
    	
        if (mCacheDir == null) {
        	Log.e(TAG, "Call init(String cacheDir) first");
        	return;
        }
        
    	StringWriter sw = null;
    	try {
    		String filename = mCacheDir + File.separator + System.currentTimeMillis() + ".err";
        	// With no throwable, sw stays null and only the message goes into the stack trace
        	// text.
        	if (ex != null) {
        		sw = new StringWriter();
        		PrintWriter pw = new PrintWriter(sw);
        		ex.printStackTrace(pw);
        		pw.flush();
        	}

        	ErrorLogVO vo = new ErrorLogVO();
        	
        	vo.errorTime = System.currentTimeMillis();
        	
        	vo.board = Build.BOARD;
        	vo.brand = Build.BRAND;
        	vo.device = Build.DEVICE;
        	vo.display = Build.DISPLAY;
        	vo.fingerPrint = Build.FINGERPRINT;
        	vo.host = Build.HOST;
        	vo.id = Build.ID;
        	vo.model = Build.MODEL;
        	vo.product = Build.PRODUCT;
        	vo.tags = Build.TAGS;
        	vo.type = Build.TYPE;
        	vo.user = Build.USER;
        	vo.versionIncremental = Build.VERSION.INCREMENTAL;
        	vo.versionRelease = Build.VERSION.RELEASE;
        	vo.versionSDK = Build.VERSION.SDK;
        	vo.versionCode = versionCode;
        	vo.versionName = versionName;
        	vo.editon = (isPro?"Pro":"Free") + (isFet?"(FET)":"");
        	vo.threadName = threadName;
        	// For message "boom" plus an exception this gives "boom\n" followed by the printed
        	// trace; with both null it is "", which is still written as a key.
        	vo.stackTrace = (message==null?"":message+"\n") + (sw==null?"":sw.toString());
        	
        	String json = vo.toJSON().toString();
        	// Writes the JSON as UTF-8 to a new file named after the current time in milliseconds.
        	FileUtils.writeStringToFile(new File(filename), json, "UTF-8");
        	Log.e(TAG, "Save error to " + filename);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
        	// closeQuietly tolerates the null sw left when no throwable was given.
        	IOUtils.closeQuietly(sw);
        }
    }
    
    public static class ErrorExceptionHandler implements Thread.UncaughtExceptionHandler {
    	private OnExceptionListener mExceptionListener = null;
    	private Context mContext = null;
    	
    	@Override
		public void uncaughtException(Thread thread, Throwable ex) {
    		// Logs first, then saves with null thread name and message, so crash files hold only
    		// the trace.
    		LogUtils.e(TAG, "", ex);
    		ErrorUtils.logError(null, null, ex);
    		// The listener runs last and gets the context from the most recent getExceptionHandler
    		// call.
    		if (mExceptionListener != null) mExceptionListener.onExceptionListener(mContext, thread, ex);
		}    	    	
    	
		/**
		 * A later call replaces the earlier listener; passing null turns the callback off.
		 */
		public void setOnExceptionListener(OnExceptionListener listener) {
    		mExceptionListener = listener;
    	}

		private void setContext(Context context) {
    		mContext = context;
    	}
    }
    
    /**
     * Callback for code that must react after an uncaught exception has been saved.
     */
    public static interface OnExceptionListener {
    	public void onExceptionListener(Context context, Thread thread, Throwable ex);
    }
}
