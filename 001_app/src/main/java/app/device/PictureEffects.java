/*
 * Applies picture presets by broadcasting one intent per setting, each carrying an integer type
 * code and a value. A lazily created singleton holds two preset tables keyed by preset number.
 * applyPreset picks the tx3288 table when Build.MODEL contains that text, then sends the six
 * values of the chosen preset in a fixed order. setEffectEnabled sends a separate on/off value,
 * and no state is read back.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsazo.player.base.app.AppContext;

import java.util.HashMap;

public class PictureEffects {
	/**
	 * Every preset in both tables sets sharpness to 0.
	 */
	private final HashMap<Integer, EffectPreset> defaultPresets = new HashMap<>();
	/**
	 * Keys absent from a table, such as 7 to 10 here, make applyPreset send nothing.
	 */
	private final HashMap<Integer, EffectPreset> tx3288Presets = new HashMap<>();
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile PictureEffects instance;

	private final ContentResolver resolver;
	private PictureEffects() {
		resolver = AppContext.getContext().getContentResolver();
		defaultPresets.put(0, new EffectPreset(50, 55, 55, 0, 45, 5));
		defaultPresets.put(1, new EffectPreset(40, 45, 52, 0, 52, 25));
		defaultPresets.put(7, new EffectPreset(40, 31, 53, 0, 50, 25));
		defaultPresets.put(8, new EffectPreset(40, 31, 53, 0, 56, 25));
		defaultPresets.put(9, new EffectPreset(30, 56, 50, 0, 79, 15));
		defaultPresets.put(10, new EffectPreset(30, 48, 60, 0, 60, 40));
		defaultPresets.put(2, new EffectPreset(43, 54, 54, 0, 66, 25));
		defaultPresets.put(3, new EffectPreset(40, 40, 50, 0, 50, 30));
		defaultPresets.put(4, new EffectPreset(30, 48, 60, 0, 60, 40));
		tx3288Presets.put(0, new EffectPreset(50, 55, 55, 0, 45, 5));
		tx3288Presets.put(1, new EffectPreset(33, 46, 53, 0, 71, 4));
		tx3288Presets.put(2, new EffectPreset(43, 54, 54, 0, 66, 25));
		tx3288Presets.put(3, new EffectPreset(40, 40, 50, 0, 50, 30));
		tx3288Presets.put(4, new EffectPreset(30, 48, 60, 0, 60, 40));
	}

	public static PictureEffects getInstance() {
		if (PictureEffects.instance == null) {
			synchronized (PictureEffects.class) {
				if (PictureEffects.instance == null) {
					PictureEffects.instance = new PictureEffects();
				}
			}
		}
		return PictureEffects.instance;
	}

	/**
	 * Sent through the application context; each setter passes its own fixed type code.
	 */
	private void sendEffectValue(int type, int value) {
		Intent intent = new Intent("com.dorsazo.effect.transact");
		intent.putExtra("type", type);
		intent.putExtra("value", value);
		Context context = AppContext.getContext().getApplicationContext();
		context.sendBroadcast(intent);
	}

	/**
	 * Values outside 0 to 100 are dropped silently, the same range every setter enforces.
	 */
	private void setBrightness(int brightness) {
		if (brightness < 0 || brightness > 100) {
			return;
		}
		sendEffectValue(0x407, brightness);
	}

	private void setContrast(int contrast) {
		if (contrast < 0 || contrast > 100) {
			return;
		}
		sendEffectValue(0x408, contrast);
	}

	private void setHue(int hue) {
		if (hue < 0 || hue > 100) {
			return;
		}
		sendEffectValue(0x40d, hue);
	}

	private void setSharpness(int sharp) {
		if (sharp < 0 || sharp > 100) {
			return;
		}
		sendEffectValue(0x40a, sharp);
	}

	private void setSaturation(int saturation) {
		if (saturation < 0 || saturation > 100) {
			return;
		}
		sendEffectValue(0x409, saturation);
	}

	private void setTint(int tint) {
		if (tint < 0 || tint > 100) {
			return;
		}
		sendEffectValue(0x40b, tint);
	}

	public void setEffectEnabled(boolean enable) {
		sendEffectValue(0x406, (enable ? 1 : 0));
	}

	/**
	 * Example: preset 7 on a model whose name contains tx3288 finds no entry and sends nothing. On
	 * other models it sends 40, 31, 53, 0, 50 and 25, in that order.
	 */
	public void applyPreset(int preset) {
		EffectPreset p;
		if (Build.MODEL.contains("tx3288")) {
			p = tx3288Presets.get(preset);
		} else {
			p = defaultPresets.get(preset);
		}
		if (p == null) {
			return;
		}
		setBrightness(p.brightness);
		setContrast(p.contrast);
		setSaturation(p.saturation);
		setSharpness(p.sharpness);
		setHue(p.hue);
		setTint(p.tint);
	}

	private static class EffectPreset {
		final int brightness;
		final int contrast;
		final int saturation;
		final int sharpness;
		final int hue;
		final int tint;

		EffectPreset(int brightness, int contrast, int saturation, int sharpness, int hue, int tint) {
			this.brightness = brightness;
			this.contrast = contrast;
			this.saturation = saturation;
			this.sharpness = sharpness;
			this.hue = hue;
			this.tint = tint;
		}
	}
}
