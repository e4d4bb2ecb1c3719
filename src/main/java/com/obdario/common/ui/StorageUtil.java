/*
 * Tracks whether external storage can be read or written, and uses that state to choose a writable
 * cache directory through a chain of fallbacks. refreshState must be called first, because
 * writable starts as false and the external cache is otherwise skipped. It also offers static
 * helpers to copy text to the clipboard and to test a string against a URL pattern.
 */
package com.obdario.common.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageUtil {
	/**
	 * Both flags stay false until refreshState runs, and they change only when it is called again.
	 */
	boolean readable = false;
	boolean writable = false;
	private Context context;
	
	public StorageUtil(Context context) {
		this.context = context;
	}

	/**
	 * Exceptions from the state check are swallowed, so the flags keep whatever values they last
	 * received.
	 */
	public void refreshState() {
		try {
			updateStorageState();
		} catch (Exception e) {
		}
	}

	/**
	 * Tries the external cache (only if writable), then the internal cache, a "wkclient" database
	 * path, /data/local/tmp, and finally files/cache. Each later step runs only when the previous
	 * candidate is null or does not exist. Each candidate is created if missing and then probed
	 * with canWriteTo.
	 */
	public File getCacheDirectory() {
		File tmp = null;
		try {
			if (writable) {
				tmp = context.getExternalCacheDir();
				ensureDirExists(tmp);
				if (canWriteTo(tmp)) {
					return tmp;
				} 
			}
		} catch (Exception e) {
		}

		if (tmp == null || !tmp.exists()) {
			tmp = context.getCacheDir();
			ensureDirExists(tmp);
			if (canWriteTo(tmp)) {
				return tmp;
			}
		}

		if (tmp == null || !tmp.exists()) {
			// getDatabasePath gives a file path, and ensureDirExists creates a directory at that
			// path.
			tmp = context.getDatabasePath("wkclient");
			ensureDirExists(tmp);
			if (canWriteTo(tmp)) {
				return tmp;
			}
		}

		if (tmp == null || !tmp.exists()) {
			tmp = new File("/data/local/tmp");
			ensureDirExists(tmp);
			if (canWriteTo(tmp)) {
				return tmp;
			}
			// Clearing tmp makes sure the files/cache step still runs when /data/local/tmp exists
			// but cannot be written.
			tmp = null;
		}
		
		if (tmp == null || !tmp.exists()) {
			tmp = new File(context.getFilesDir(), "cache");
			ensureDirExists(tmp);
			if (canWriteTo(tmp)) {
				return tmp;
			}
		}

		return tmp;
	}

	private void ensureDirExists(File outFile) {
		if (outFile != null && !outFile.exists()) {
			outFile.mkdirs();
		}
	}


	/**
	 * Writability is tested by opening "journal.tmp" inside the directory for writing. This
	 * creates or empties that file and leaves it in place. Only a failure to open counts as
	 * unwritable.
	 */
	public boolean canWriteTo(File file) {
		File journalFile = new File(file, "journal.tmp");
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(journalFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		if (fileOutputStream == null)
			return true;
		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Mounted means readable and writable, read-only means readable only, and any other state
	 * means neither. Even when mounted, both flags are cleared if the app's external files
	 * directory cannot be obtained.
	 */
	private void updateStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			readable = true;
			writable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			readable = true;
			writable = false;
		} else {
			readable = false;
			writable = false;
		}
		if (writable) {
			File f = null;
			try {
				f = context.getExternalFilesDir(null);
			} catch (Exception e) {
			}

			if (f == null) {
				readable = false;
				writable = false;
			}
		}

		Log.v("OmniStorage", String.format("external storage available: %s, external storage writeable: %s ", readable, writable));
	}
	
	/**
	 * The URL is copied as plain text. Any exception from showing the toast is ignored, so the
	 * copy itself still stands.
	 */
	public static void copyToClipboard(Context context, String url) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Creates a new text clip to put on the clipboard
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("Hello World",url);
			clipboard.setPrimaryClip(clip);

			try {
				Toast.makeText(context, "Text is copied to clipboard", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * matches() requires the whole trimmed string to fit the pattern, not just part of it. The
	 * pattern is compiled again on every call.
	 */
	public static boolean isUrl(String url) {
		Pattern urlPattern;
		String regex = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
				+ "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";
		urlPattern = Pattern.compile(regex.trim());
		Matcher matcher = urlPattern.matcher(url.trim());
		return matcher.matches();
		
	}
}
