package com.dorsazo.debug;

import androidx.annotation.Keep;

import java.io.IOException;

/**
 * Helper class to dump on sigquit.
 */
@Keep
public class ArtDump {
  @Keep
  native public static String nativeDumpForSigQuit() throws IOException;

  private ArtDump() {} // not instantiable

  static {
      System.loadLibrary("trace");
  }
}
