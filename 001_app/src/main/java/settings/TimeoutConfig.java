/*
 * Holds a timeout starting at 20 and an expired flag starting false, both read-only.
 */
package settings;

public class TimeoutConfig {
  private boolean expired;
  private long timeout;
  
  public TimeoutConfig() {
    this.timeout = 20L;
  }
  
  public long getTimeout() {
    return this.timeout;
  }
  
  public boolean isExpired() {
    return this.expired;
  }
}
