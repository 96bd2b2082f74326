/*
 * Applies a fixed velocity of zero horizontally and 9.80665 vertically.
 */
package app.anim;

public class GravityAction extends VelocityAction {

    public GravityAction() {
        super(0,9.80665f);
    }
}
