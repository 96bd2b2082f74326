/*
 * Classifies the device once, when the class loads, by exact Build.MODEL matches; isMstarFamily
 * reports whether the model equals one of four listed names.
 */
package app.device;

import android.os.Build;

public abstract class DeviceQuirks {
	private static boolean isMstarModel;
	private static boolean isMstarFamily;
	private static boolean isTx3288Model;

	static {
		final String model = Build.MODEL;
		if ("dorsazo-ms358-01".equals(model) ||
				"BAOFENG_TV MST_6A358".equals(model) ||
				"MStar Android TV".equals(model) ||
				"BAOFENG_TV MST_6A338".equals(model)) {
			isMstarModel = true;
			isMstarFamily = true;
		}
		if ("st-tx3288-01".equals(model)) {
			isTx3288Model = true;
		}
	}

	public static boolean isMstarFamily() {
		return isMstarFamily;
	}
}
