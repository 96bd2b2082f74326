package settings;

/**
 * Holds two settings objects created in the constructor. isMuted reports the retry policy's failed
 * flag, not a separate mute setting.
 */
public class ConfigHolder{
    private RetryPolicy retryPolicy;
    private Flag flag;
    
    public ConfigHolder(){
        this.retryPolicy = new RetryPolicy();
        this.flag = new Flag();
    }
    
    public RetryPolicy getFlags(){
        return this.retryPolicy;
    }
    
    public boolean isPlaying(){
        return this.flag.isEnabled();
    }
    
    public boolean isMuted(){
        return this.retryPolicy.isFailed();
    }
}
