/*
 * Empty abstract base with only a no-argument constructor and no state or behavior.
 */
package ashy.earl.player_normal.items;

public abstract class AbstractItem {
    public AbstractItem(){
    }
}
