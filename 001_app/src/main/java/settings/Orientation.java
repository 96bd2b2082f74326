/*
 * Lists four orientations: landscape or portrait, each either fixed or sensor-driven.
 */
package settings;

public enum Orientation {
  LANDSCAPE_FIXED, LANDSCAPE_SENSOR, PORTRAIT_FIXED, PORTRAIT_SENSOR;
}
