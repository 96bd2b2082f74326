/*
 * Holds paused and active flags, both false from the constructor, behind read-only accessors; no
 * method here changes them.
 */
package settings;

public class PairFlags{
    private boolean paused;
    private boolean active;
    
    public PairFlags(){
        this.paused = false;
        this.active = false;
    }
    
    public boolean isActive(){
        return this.active;
    }
    
    public boolean isPaused(){
        return this.paused;
    }
}
