/*
 * Bundles a RetryPolicy and a Flag built with defaults, exposing the policy plus read-only
 * shortcuts to the flag's enabled state and the policy's failed state.
 */
package settings;

/**
 * Holds two settings objects created in the constructor.
 */
public class ConfigHolder{
    private RetryPolicy retryPolicy;
    private Flag flag;
    
    public ConfigHolder(){
        this.retryPolicy = new RetryPolicy();
        this.flag = new Flag();
    }
    
    public RetryPolicy getRetryPolicy(){
        return this.retryPolicy;
    }
    
    public boolean isFlagEnabled(){
        return this.flag.isEnabled();
    }
    
    public boolean isRetryFailed(){
        return this.retryPolicy.isFailed();
    }
}
