/*
 * Bundles one screen's settings: enabled, orientation, resolution policy and a Camera used as
 * bounds, all fixed at construction. The constructor also builds defaults: a timeout config, mode
 * 0, wake level SCREEN_ON, a ConfigHolder and PairFlags. Source and target start null and no
 * method here assigns them, so hasSource and hasTarget report false on a new object.
 */
package settings;

import org.andengine.engine.camera.Camera;
import resolution.ResolutionPolicy;
import session.Session;

public class ScreenConfig {
  private final ConfigHolder configHolder;
  private final PairFlags pairFlags;
  private final ResolutionPolicy resolution;
  private final Orientation orientation;
  private final Camera bounds;
  private final boolean enabled;
  private final TimeoutConfig timeout;
  private int mode;
  private Session.Source source;
  private Session.Target target;
  private WakeLevel wakeLevel;
  
  public ScreenConfig(boolean enabled, Orientation orientation, ResolutionPolicy resolution, Camera bounds) {
    this.timeout = new TimeoutConfig();
    this.mode = 0;
    this.wakeLevel = WakeLevel.SCREEN_ON;
    this.configHolder = new ConfigHolder();
    this.pairFlags = new PairFlags();
    this.enabled = enabled;
    this.orientation = orientation;
    this.resolution = resolution;
    this.bounds = bounds;
  }
  
  public ConfigHolder getConfigHolder() {
    return this.configHolder;
  }
  
  public Camera getBounds() {
    return this.bounds;
  }
  
  public Session.Source getSource() {
    return this.source;
  }
  
  public PairFlags getPairFlags() {
    return this.pairFlags;
  }
  
  public ResolutionPolicy getResolution() {
    return this.resolution;
  }
  
  public TimeoutConfig getTimeout() {
    return this.timeout;
  }
  
  public Session.Target getTarget() {
    return this.target;
  }
  
  /**
   * Starts at 0 from the constructor; no method here changes it.
   */
  public int getMode() {
    return this.mode;
  }
  
  public boolean hasSource() {
    return this.source != null;
  }
  
  public boolean hasTarget() {
    return this.target != null;
  }
}
