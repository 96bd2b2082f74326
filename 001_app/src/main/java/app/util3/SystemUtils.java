/*
 * Static helpers with no shared state. They cover hex encoding of bytes, copying an asset to a
 * file through a temporary file, dp-to-pixel and screen-size lookups from the default display's
 * metrics, and reading a file of up to 10 MiB into a String. They also format byte sizes and
 * durations, using Locale.CHINA so the decimal separator is always a dot.
 */
package app.util3;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.core.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public abstract class SystemUtils {
	/**
	 * Masks each byte to 0..255 and pads it to two lowercase hex digits. For example, -1 gives
	 * "ff" and 10 gives "0a", so the output length is always twice the input length.
	 */
	public static String toHexString(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			String hexString = Integer.toHexString(b & 0xff);
			if (hexString.length() == 1) {
				sb.append('0');
			}
			sb.append(hexString);
		}
		return sb.toString();
	}

	public static boolean copyAssetToFile(Context context, final String srcAssetFile, final File dstFile) throws IOException {
		// The copy goes to a sibling temp file and is renamed last, so the destination is only
		// replaced after the full copy has succeeded. A stream error throws IOException after both
		// streams are closed, and a failed rename returns false.
		File tmpFile = new File(dstFile.getParent(), dstFile.getName() + "_tmp");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			Log.e("AssetCopy","open:"+srcAssetFile);
			in = context.getAssets().open(srcAssetFile);
			out = new FileOutputStream(tmpFile);
			byte[] buf = new byte[8192];
			int length;
			while ((length = in.read(buf)) != -1) {
				out.write(buf, 0, length);
			}
			out.flush();
		} finally {
			IoUtils.closeQuietly(out);
			IoUtils.closeQuietly(in);
		}
		return tmpFile.renameTo(dstFile);
	}

	public static int dpToPx(int dp, Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
		// Scales by density and rounds to the nearest pixel. For example, density 2.75 with 10 dp
		// gives 27.5, which rounds to 28.
		return Math.round(displayMetrics.density * dp);
	}

	/**
	 * Each tier divides by 1024 once more. For example, 1536 gives "1.50 kb" and 1048576 gives
	 * "1.00 mb". Sizes of 1 TiB and above, and negative sizes, fall back to the plain byte count.
	 */
	public static String formatFileSize(long size) {
		if (size < 1024L) {
			return String.format(Locale.CHINA, "%d bytes", size);
		}
		if (size < 1024L * 1024L) {
			return String.format(Locale.CHINA, "%.2f kb", size / 1024F);
		}
		if (size < 1024L * 1024L * 1024L) {
			return String.format(Locale.CHINA, "%.2f mb", size / 1024F / 1024F);
		}
		if (size < 1024L * 1024L * 1024L * 1024L) {
			return String.format(Locale.CHINA, "%.2f gb", size / 1024F / 1024F / 1024F);
		}
		return String.format(Locale.CHINA, "%d bytes", size);
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * The same as readFileToString.
	 */
	public static String readFile(File file) {
		return readFileToString(file);
	}

	public static String readFileToString(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		// The 10 MiB cap keeps the int cast of the length within range and bounds the buffer
		// allocation.
		if (file.length() > 10 * 1024 * 1024) {
			throw new IllegalArgumentException("file[" + file + "] too big:" + file.length());
		}
		InputStream in = null;
		byte[] tempBuf = new byte[(int) file.length()];
		try {
			in = new FileInputStream(file);
			int length = tempBuf.length;
			int pos = 0;
			// Read until the buffer is full or the stream ends.
			while (true) {
				// A single read may return fewer bytes than asked, so the loop advances pos until
				// it reaches the length known at check time or the stream ends.
				int bytesRead = in.read(tempBuf, pos, length - pos);
				if (bytesRead == -1) {
					break;
				}
				pos += bytesRead;
				if (pos == length) {
					break;
				}
			}
			// Bytes are decoded with the platform default charset. After an IOException the method
			// prints the stack trace and returns null instead.
			return new String(tempBuf);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Breaks the time into seconds, minutes, hours and whole days, dropping any leftover
	 * milliseconds. For example, 90061000 ms is 90061 s, which gives 1 day and 01:01:01.
	 */
	public static String formatDuration(long milliseconds) {
		long ss = milliseconds / 1000;
		int second = (int) (ss % 60L);
		ss /= 60L;
		int minite = (int) (ss % 60L);
		ss /= 60L;
		int hour = (int) (ss % 24L);
		int day = (int) (ss / 24L);
		return String.format(Locale.CHINA, "%d days, %02d:%02d:%02d", day, hour, minite, second);
	}
}
