/*
 * Exposes one enabled flag that stays false, since no method here sets it.
 */
package settings;

public class Flag{
    private boolean enabled;
    
    public Flag(){}
    
    public boolean isEnabled(){
        return this.enabled;
    }
}
