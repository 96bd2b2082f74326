/*
 * Holds a retry count starting at 5 and a failed flag starting false, both read-only.
 */
package settings;

public class RetryPolicy{
    private int retryCount;
    private boolean failed;
    public RetryPolicy(){
        this.retryCount = 5;
    }
    
    public int getRetryCount(){
        return this.retryCount;
    }
    
    public boolean isFailed(){
        return this.failed;
    }
}
