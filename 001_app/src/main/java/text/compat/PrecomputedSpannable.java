package text.compat;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/**
 * Abstract Spannable; its nested Params2 holds the settings that decide how precomputed text is
 * measured and broken into lines.
 */
public abstract class PrecomputedSpannable implements Spannable {

	/**
	 * Parameters for measuring and laying out precomputed text.
	 */
	public static final class Params2 {
		private final TextPaint paint;
		private final TextDirectionHeuristic direction;
		private final int breakStrategy;
		private final int hyphenationFrequency;
		final PrecomputedText.Params platformParams;

		Params2(TextPaint paint, TextDirectionHeuristic direction,
				int breakStrategy, int hyphenationFrequency) {
			// The platform Params is built only from API 29; below that platformParams stays null,
			// so callers must check it before use.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				platformParams = new PrecomputedText.Params.Builder(paint)
					.setBreakStrategy(breakStrategy)
					.setHyphenationFrequency(hyphenationFrequency)
					.setTextDirection(direction).build();
			} else {
				platformParams = null;
			}
			this.paint = paint;
			this.direction = direction;
			this.breakStrategy = breakStrategy;
			this.hyphenationFrequency = hyphenationFrequency;
		}

		/**
		 * Constructor used to convert {@link PrecomputedText.Params} into {@link Params2}.
		 * @param params Params to be converted.
		 */
		public Params2(PrecomputedText.Params params) {
			// Reads every setting back from the platform object; below API 29 the object itself is
			// not kept.
			this.paint = params.getTextPaint();
			this.direction = params.getTextDirection();
			this.breakStrategy = params.getBreakStrategy();
			this.hyphenationFrequency = params.getHyphenationFrequency();
			this.platformParams = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
		}

		/**
		 * Returns the text paint used for measurement.
		 */
		public TextPaint getTextPaint() {
			return paint;
		}

		/**
		 * Returns the text direction heuristic used for directionality analyze.
		 */
		public TextDirectionHeuristic getTextDirection() {
			return direction;
		}

		/**
		 * Returns the break strategy used for line breaking.
		 */
		public int getBreakStrategy() {
			return breakStrategy;
		}

		/**
		 * Returns the hyphenation frequency used for line breaking.
		 */
		public int getHyphenationFrequency() {
			return hyphenationFrequency;
		}

		/**
		 * Check if two Param can give same layout result.
		 *
		 * @param other the Param to be compared.
		 * @return true if two Param give same line breaking and shaping results.
		 */
		public boolean isSameLayout(Params2 other) {
			// Below M (API 23), break strategy and hyphenation frequency are left out of the
			// comparison.
			int api = Build.VERSION.SDK_INT;
			if (api >= Build.VERSION_CODES.M) {
				if (breakStrategy != other.getBreakStrategy()) return false;
				if (hyphenationFrequency != other.getHyphenationFrequency()) return false;
			}
			// Floats are compared exactly, so a size of 14.0 against 14.0001 counts as a different
			// layout.
			if (paint.getTextSize() != other.getTextPaint().getTextSize()) return false;
			if (paint.getTextScaleX() != other.getTextPaint().getTextScaleX()) return false;
			if (paint.getTextSkewX() != other.getTextPaint().getTextSkewX()) return false;
			if (paint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) return false;
			if (!TextUtils.equals(paint.getFontFeatureSettings(),
				other.getTextPaint().getFontFeatureSettings())) {
				return false;
			}
			if (paint.getFlags() != other.getTextPaint().getFlags()) return false;
			if (api >= Build.VERSION_CODES.N) {
				if (!paint.getTextLocales().equals(other.getTextPaint().getTextLocales()))
					return false;
			} else {
				// Before API 24, Locale list was single element list.
				if (!paint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
					return false;
				}
			}
			// A null typeface matches only another null typeface.
			if (paint.getTypeface() == null) {
				if (other.getTextPaint().getTypeface() != null) return false;
			} else {
				if (!paint.getTypeface().equals(other.getTextPaint().getTypeface())) return false;
			}
			return true;
		}


		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Params2)) return false;
			Params2 other = (Params2) o;
			// Equal means same layout plus the same direction instance, compared by reference.
			if (!isSameLayout(other)) return false;
			if (direction != ((Params2) o).getTextDirection()) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Locales are read the same way isSameLayout reads them: the list from N, the single
			// locale before.
			// Break strategy and hyphenation frequency count only from M, as in isSameLayout.
			boolean lineBreakUsed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			int strategy = lineBreakUsed ? breakStrategy : 0;
			int frequency = lineBreakUsed ? hyphenationFrequency : 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return ObjectsCompat.hash(paint.getTextSize(), paint.getTextScaleX(),
					paint.getTextSkewX(), paint.getLetterSpacing(), paint.getFlags(),
					paint.getTextLocales(), paint.getTypeface(),
					direction, strategy, frequency);
			} else {
				return ObjectsCompat.hash(paint.getTextSize(), paint.getTextScaleX(),
					paint.getTextSkewX(), paint.getLetterSpacing(), paint.getFlags(),
					paint.getTextLocale(), paint.getTypeface(),
					direction, strategy, frequency);
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder("{");
			builder.append("textSize=" + paint.getTextSize());
			builder.append(", textScaleX=" + paint.getTextScaleX());
			builder.append(", textSkewX=" + paint.getTextSkewX());
			int api = Build.VERSION.SDK_INT;
			builder.append(", letterSpacing=" + paint.getLetterSpacing());
			builder.append(", elegantTextHeight=" + paint.isElegantTextHeight());
			if (api >= Build.VERSION_CODES.N) {
				builder.append(", textLocale=" + paint.getTextLocales());
			} else {
				builder.append(", textLocale=" + paint.getTextLocale());
			}
			builder.append(", typeface=" + paint.getTypeface());
			// Font variation settings are read only from O; older versions leave the field out.
			if (api >= Build.VERSION_CODES.O) {
				builder.append(", variationSettings=" + paint.getFontVariationSettings());
			}
			builder.append(", textDir=" + direction);
			builder.append(", breakStrategy=" + breakStrategy);
			builder.append(", hyphenationFrequency=" + hyphenationFrequency);
			builder.append("}");
			return builder.toString();
		}

		/**
		 * A builder class for creating {@link Params2}.
		 */
		public static class Builder {
			private final TextPaint paint;

			private int breakStrategy;
			private int hyphenationFrequency;
			private TextDirectionHeuristic direction;

			/**
			 * Builder constructor.
			 *
			 * @param paint The paint to be used for drawing
			 */
			public Builder(TextPaint paint) {
				this.paint = paint;
				// From M the default is high-quality breaking with normal hyphenation; below M,
				// simple breaking with no hyphenation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
					hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
				} else {
					breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
					hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
				}
				// Direction defaults to first-strong detection, falling back to left-to-right.
				direction = TextDirectionHeuristics.FIRSTSTRONG_LTR;
			}

			/**
			 * Set the line break strategy.
			 *
			 * @param strategy a strategy to be used.
			 * @return The same instance of the builder.
			 */
			public Builder setBreakStrategy(int strategy) {
				breakStrategy = strategy;
				return this;
			}

			/**
			 * Set the hyphenation frequency.
			 *
			 * @param frequency hyphenation frequency to be used.
			 * @return The same instance of the builder.
			 */
			public Builder setHyphenationFrequency(int frequency) {
				hyphenationFrequency = frequency;
				return this;
			}

			/**
			 * Set the text direction heuristic.
			 *
			 * @param textDir a text direction heuristic to be used.
			 * @return The same instance of the builder.
			 */
			public Builder setTextDirection(TextDirectionHeuristic textDir) {
				direction = textDir;
				return this;
			}

			/**
			 * Build the {@link Params2}
			 *
			 * @return {@link Params2} instance
			 */
			public Params2 build() {
				// Each call creates a new Params2 that holds the builder's own paint object.
				return new Params2(paint, direction, breakStrategy, hyphenationFrequency);
			}
		}
	}
}
