/*
 * Builds a readable label for a media track from its Format, using localized strings. getLabel
 * classifies the track as video, audio or other, then joins sub-labels: role, resolution and
 * bitrate for video; language or role, channels and bitrate for audio; language or role alone
 * otherwise. Each builder returns an empty string when its data is absent, so joinLabels skips it,
 * and an all-empty result becomes the unknown label.
 */
package app.subtitle;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

import com.google.android.exoplayer2.Format;

/**
 * Track labels formatter
 */
public class TrackLabelFormatter implements LabelProvider{
  private final Resources resources;

  public TrackLabelFormatter(Resources resources) {
    this.resources = Assertions.checkNotNull(resources);
  }

  /**
   * Returns a label for displaying the track selection.
   *
   * @param format A {@link Format}.
   * @return The label.
   */
  public String getLabel(Format format) {
    int trackType = getTrackType(format);
    String label;
    if (trackType == 2) {
      label = joinLabels(buildRoleFlagsLabel(format),buildResolutionLabel(format),buildBitrateLabel(format));
    } else if (trackType == 1) {
      label = joinLabels(buildLanguageOrRoleLabel(format),buildChannelLabel(format),buildBitrateLabel(format));
    } else {
      label = buildLanguageOrRoleLabel(format);
    }
    return label.length() == 0 ? resources.getString(StringResources.unknownLabel) : label;
  }
  
  private String buildBitrateLabel(Format format) {
		int bps = format.bitrate;
		// -1 marks an unknown bitrate. Otherwise bits per second are shown in megabits, so 2500000
		// passes 2.5 to bitrateFormat.
		return bps == -1 ? "": resources.getString(StringResources.bitrateFormat, bps / 1000000.f);            
	}

  private String buildChannelLabel(Format format) {
		int channelCount = format.channelCount;
		// -1 marks an unknown count, and zero or negative counts also give no label.
		if (channelCount == -1 || channelCount < 1) {
			return "";
		}
		// Counts 1 and 2 map to mono and stereo, 6 and 7 share the surround label, and 8 uses
		// fiveOneLabel. Any other count, such as 3, gets unknownChannels.
		switch (channelCount) {
		case 1:
			return resources.getString(StringResources.monoLabel);
		case 2:
			return resources.getString(StringResources.stereoLabel);
		case 6:
		case 7:
			return resources.getString(StringResources.surroundLabel);
		case 8:
			return resources.getString(StringResources.fiveOneLabel);
		default:
			return resources.getString(StringResources.unknownChannels);
		}
	}
  
  private String buildResolutionLabel(Format format) {
		int width = format.width;
		int height = format.height;
		return width == -1 || height == -1 ? ""
				: resources.getString(StringResources.resolutionFormat, width, height);
	}

	private String buildLanguageOrRoleLabel(Format format) {
		String languageAndRoleLabel = joinLabels(buildLanguageLabel(format), buildRoleFlagsLabel(format));
		// The format's own label is used only when neither language nor role produced any text.
		return TextUtils.isEmpty(languageAndRoleLabel) ? buildFallbackLabel(format) : languageAndRoleLabel;
	}
	
  private String buildFallbackLabel(Format format) {
		return TextUtils.isEmpty(format.label) ? "" : format.label;
	}

  private String buildLanguageLabel(Format format) {
		String languageCode = format.language;
		// "und" is treated the same as a missing language.
		if (TextUtils.isEmpty(languageCode) || "und".equals(languageCode)) {
			return "";
		}
		// From API 21 the code is parsed as a language tag such as "pt-BR", while older levels
		// treat it as a bare language code.
		Locale language = Util.SDK_INT >= 21 ? Locale.forLanguageTag(languageCode) : new Locale(languageCode);
		Locale displayLocale = Util.getDefaultDisplayLocale();
		String languageName = language.getDisplayName(displayLocale);
		if (TextUtils.isEmpty(languageName)) {
			return "";
		}

		try {
			// The first code point is uppercased rather than the first char, so a surrogate pair
			// stays whole; "français" becomes "Français".
			int firstCodePointLen = languageName.offsetByCodePoints(0, 1);
			
			languageName = languageName.substring(0, firstCodePointLen).toUpperCase(displayLocale)
					+ languageName.substring(firstCodePointLen);
			 
		} catch (IndexOutOfBoundsException e) {
		}
		return languageName;
	}
  
  private String buildRoleFlagsLabel(Format format) {
		String roleString = "";
		// Each set bit appends its label in a fixed order: 2 for captions, 4 for easy-read, 8 for
		// sign, and either bit of 0x440 for description. Flags 10 give the captions and sign
		// labels joined.
		if ((format.roleFlags & 2) != 0) {
			roleString = resources.getString(StringResources.captionsRole);
		}
		if ((format.roleFlags & 4) != 0) {
			roleString = joinLabels(roleString,resources.getString(StringResources.easyReadRole));
		}
		if ((format.roleFlags & 8) != 0) {
			roleString = joinLabels(roleString,resources.getString(StringResources.signRole));
		}
		if ((format.roleFlags & 0x440) != 0) {
			roleString = joinLabels(roleString,resources.getString(StringResources.descriptionRole));
		}
		return roleString;
	}
  
  // Track types: 2 = video, 1 = audio, -1 = unknown.
  private static int getTrackType(Format format) {
    // Falls through from the sample MIME type to the codecs string, then to any known dimension,
    // then to a known channel count or sample rate.
    int trackType = MimeTypes.getTrackType(format.sampleMimeType);
    if (trackType != -1) {
      return trackType;
    } else if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
      return 2;
    } else if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
      return 1;
    } else if (format.width != -1 || format.height != -1) {
      return 2;
    } else if (format.channelCount != -1 || format.sampleRate != -1) {
      return 1;
    }
    return -1;
  }
  

  /**
   * Empty labels are skipped. The first non-empty label is taken as it is, and each later one is
   * merged through joinFormat, so joining "English", "" and "Stereo" applies the format once to
   * those two.
   */
  private String joinLabels(String... labels) {
    String combined = "";
    for (String label : labels) {
      if (0 < label.length()) {
        if (TextUtils.isEmpty(combined)) {
          combined = label;
        } else {
          combined = resources.getString(StringResources.joinFormat, combined, label);
        }
      }
    }
    return combined;
  }
}
