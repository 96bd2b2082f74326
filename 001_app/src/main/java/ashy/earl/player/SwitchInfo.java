/*
 * Describes and runs a transition between two views: a type, a direction and a duration are fixed
 * at construction, and play applies them to an outgoing and an incoming view with
 * ViewPropertyAnimator. Before animating, play reads the current screen info and may remap the
 * direction. It then picks a fade, a slide of the old view, a push of the new view or a 3D flip of
 * both. The caller's AnimatorListener is attached to a single animation, or is called directly
 * with a null animator when nothing can be animated. hasSurfaceView decides whether a fade may be
 * used on a view tree.
 */
package ashy.earl.player;

import android.animation.Animator;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.ScreenManager;

import app.data.PlayerScreenInfo;

public class SwitchInfo {

    /**
     * Shared default: a 400 ms fade built with the two-argument constructor, so its direction is
     * right.
     */
    public static final SwitchInfo DEFAULT = new SwitchInfo(SwitchInfo.TYPE_ALPHA, 400);

    /**
     * 无切换 alpha: 0->1 slide: push: move in/out
     */
    public final int type, direction;
    /**
     * Milliseconds passed to the setDuration call of every animation that play starts.
     */
    public final long duration;

    /**
     * Type codes switched on in play; any other value makes play call the listener at once with no
     * animation.
     */
    private static final int TYPE_ALPHA = 1;
    private static final int TYPE_SLIDE = 2;
    private static final int TYPE_PUSH = 3;
    private static final int TYPE_ROTATION = 4;
    /**
     * Direction codes; the public constructors take a raw int, so values outside 1 to 4 reach the
     * default cases in play.
     */
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_UP = 3;
    private static final int DIRECTION_BOTTOM = 4;

    /**
     * Stores the values as given; neither constructor checks them against the constants.
     */
    public SwitchInfo(int type, long duration, int dir) {
        this.type = type;
        this.duration = duration;
        this.direction = dir;
    }

    /**
     * Direction defaults to right, which the remap in play can turn into up.
     */
    public SwitchInfo(int type, long duration) {
        this(type, duration, DIRECTION_RIGHT);
    }

    /**
     * Depth-first search of the view tree that returns true on the first SurfaceView found; a
     * plain view that is neither a SurfaceView nor a ViewGroup yields false.
     */
    private boolean hasSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return true;
        } else if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = vg.getChildAt(i);
                if (child instanceof SurfaceView) {
                    return true;
                } else {
                    if (hasSurfaceView(child)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Label used by toString; a code with no case gives "unknow-" plus the number, e.g. 9 gives
     * "unknow-9".
     */
    public static String typeName(int type) {
        switch (type) {
            case TYPE_ALPHA:
                return "alpha";
            case TYPE_SLIDE:
                return "slide";
            case TYPE_PUSH:
                return "push";
            default:
                return "unknow-" + type;
        }
    }

    /**
     * Starts the transition and returns without waiting; completion comes through listener, which
     * must accept a null Animator because the no-animation paths pass null. Slide, push and flip
     * offsets come from getWidth and getHeight, so views should already be laid out; with zero
     * sizes those moves cover no distance.
     */
    public void play(final View preViewArg, final View newViewArg,
                     final Animator.AnimatorListener listener) {
        View preView = preViewArg;
        View newView = newViewArg;
        // Working copy of the direction, so the remap below never changes the field.
        int myArg = direction;
        PlayerScreenInfo sInfo = ScreenManager.getInstance().getScreenInfo();
        // Without screen info the direction is used unchanged.
        if (sInfo != null) {
            ScreenInfo info = sInfo.serverInfo;
            // landscape screen that can't rotate: turn the direction a quarter
            if (info.orientation == 2 && !info.supportRotate) {
                // Mapping: left to bottom, right to up, up to left, bottom to right; any other
                // value becomes bottom.
                switch (myArg) {
                    case DIRECTION_LEFT:
                        myArg = DIRECTION_BOTTOM;
                        break;
                    case DIRECTION_RIGHT:
                        myArg = DIRECTION_UP;
                        break;
                    case DIRECTION_UP:
                        myArg = DIRECTION_LEFT;
                        break;
                    case DIRECTION_BOTTOM:
                        myArg = DIRECTION_RIGHT;
                        break;
                    default:
                        myArg = DIRECTION_BOTTOM;
                        break;
                }
            }
        }
        switch (type) {
            case TYPE_ALPHA: {
                // use alpha switch when no remote surface view exists
                if (preView != null && !hasSurfaceView(preView)) {
                    // hide pre view
                    preView.bringToFront();
                    // Clearing the listener before cancel keeps a listener left over from an
                    // earlier play from receiving the cancel callbacks; the same pattern recurs
                    // below.
                    preView.animate().setListener(null).cancel();
                    // The old view sits on top and fades from 1 to 0, uncovering the new view
                    // behind it; this fade carries the listener.
                    preView.setAlpha(1);
                    preView.animate()
                            .setDuration(duration)
                            .alpha(0)
                            .setListener(listener)
                            .start();
                    // Stops any leftover motion on the new view without reporting it.
                    if (newView != null) {
                        newView.animate().setListener(null).cancel();
                    }
                } else if (newView != null && !hasSurfaceView(newView)) {
                    // show new view
                    newView.setAlpha(0);
                    // Alpha is set to 0 before raising the view, so it never shows fully opaque
                    // above the old one before the fade starts.
                    newView.bringToFront();
                    newView.animate().setListener(null).cancel();
                    // On one device model, matched by Build.MODEL, the fade-in waits 300 ms before
                    // starting; elsewhere it starts at once.
                    if (android.os.Build.MODEL.equals("Langguo_Hi3751V560")) {
                        newView.animate()
                                .setStartDelay(300)
                                .setDuration(duration)
                                .alpha(1)
                                .setListener(listener)
                                .start();
                    } else {
                        newView.animate()
                                .setDuration(duration)
                                .alpha(1)
                                .setListener(listener)
                                .start();
                    }
                    // The old view stays where it is under the new one; only its pending animation
                    // is dropped.
                    if (preView != null) {
                        preView.animate().setListener(null).cancel();
                    }
                } else {
                    // Both views are missing or contain a SurfaceView, so nothing fades and the
                    // listener is told at once.
                    listener.onAnimationEnd(null);
                }
                break;
            }
            case TYPE_SLIDE: {
                // Slide moves only the old view out; the new view is stopped but not moved, so it
                // keeps whatever position it has.
                if (newView != null) {
                    newView.animate().setListener(null).cancel();
                }
                if (preView == null) {
                    listener.onAnimationEnd(null);
                } else {
                    preView.animate().setListener(null).cancel();
                    // Reset to the origin so the exit distance is one full width or height, e.g. a
                    // 1920-pixel-wide view sliding left ends at x = -1920.
                    preView.setX(0);
                    preView.setY(0);
                    ViewPropertyAnimator animator = preView.animate();
                    switch (myArg) {
                        case DIRECTION_LEFT:
                            animator.x(-preView.getWidth());
                            break;
                        case DIRECTION_UP:
                            animator.y(-preView.getHeight());
                            break;
                        case DIRECTION_RIGHT:
                            animator.x(preView.getWidth());
                            break;
                        case DIRECTION_BOTTOM:
                            animator.y(preView.getHeight());
                            break;
                        default:
                            // An unknown direction animates y to 0, the value just set, so the
                            // view stays put but the listener still fires after duration.
                            animator.y(0);
                            break;
                    }
                    animator.setListener(listener).setDuration(duration).start();
                }
                break;
            }
            case TYPE_PUSH: {
                // prepare
                if (preView != null) {
                    // Push brings the new view in over the old one, which is not moved; only its
                    // animation is cancelled.
                    preView.animate().setListener(null).cancel();
                }
                if (newView == null) {
                    listener.onAnimationEnd(null);
                } else {
                    newView.bringToFront();
                    newView.animate().setListener(null).cancel();
                    // Position is zeroed, then set one full size off-screen on the side opposite
                    // the direction; e.g. left puts a 1080-wide view at x = 1080, and it moves
                    // leftward to 0.
                    newView.setX(0);
                    newView.setY(0);
                    switch (myArg) {
                        case DIRECTION_LEFT:
                            newView.setX(newView.getWidth());
                            newView.setY(0);
                            break;
                        case DIRECTION_UP:
                            newView.setX(0);
                            newView.setY(newView.getHeight());
                            break;
                        case DIRECTION_RIGHT:
                            newView.setX(-newView.getWidth());
                            newView.setY(0);
                            break;
                        case DIRECTION_BOTTOM:
                            newView.setX(0);
                            newView.setY(-newView.getHeight());
                            break;
                        default:
                            newView.setX(0);
                            newView.setY(0);
                            break;
                    }
                    // go to
                    newView.animate()
                            .x(0)
                            .y(0)
                            .setListener(listener)
                            .setDuration(duration)
                            .start();
                }
                break;
            }
            case TYPE_ROTATION: {
                // Flip turns both views about facing edges while sliding them. Only the animator
                // kept in last carries the listener; the old view's animator is given null, so a
                // single animation reports completion.
                ViewPropertyAnimator last = null;
                // Needs both views; if either is missing the listener is called at once.
                if (preView != null && newView != null) {
                    switch (myArg) {
                        // Left: the new view starts one width to the right, turned 90 degrees
                        // about its left edge, and swings to 0, while the old view turns to -90
                        // about its right edge and slides one width left.
                        case DIRECTION_LEFT:
                            newView.setRotationY(90);
                            newView.setX(newView.getWidth());
                            newView.setY(0);
                            newView.setPivotX(0);
                            newView.setPivotY(newView.getHeight() / 2);
                            last = newView.animate().rotationY(0).x(0);

                            preView.setX(0);
                            preView.setY(0);
                            preView.setPivotX(preView.getWidth());
                            preView.setPivotY(preView.getHeight() / 2);
                            preView.setRotationY(0);
                            preView.animate().setListener(null).rotationY(-90).x(-preView.getWidth())
                                    .setDuration(duration).start();
                            break;
                        // Right mirrors left: the new view enters from one width left, hinged on
                        // its right edge, from -90; the old view turns to 90 about its left edge.
                        case DIRECTION_RIGHT:
                            newView.setX(-newView.getWidth());
                            newView.setY(0);
                            newView.setPivotX(newView.getWidth());
                            newView.setPivotY(newView.getHeight() / 2);
                            newView.setRotationY(-90);
                            last = newView.animate().rotationY(0).x(0);

                            preView.setX(0);
                            preView.setY(0);
                            preView.setPivotX(0);
                            preView.setPivotY(preView.getHeight() / 2);
                            preView.setRotationY(0);
                            preView.animate().setListener(null).rotationY(90).x(preView.getWidth())
                                    .setDuration(duration).start();
                            break;
                        // Up uses X-axis rotation: the new view rises from one height below,
                        // hinged at its top, while the old view hinges at its bottom and leaves
                        // upward.
                        case DIRECTION_UP:
                            newView.setX(0);
                            newView.setY(newView.getHeight());
                            newView.setPivotX(newView.getWidth() / 2);
                            newView.setPivotY(0);
                            newView.setRotationX(-90);
                            last = newView.animate().rotationX(0).y(0);

                            preView.setX(0);
                            preView.setY(0);
                            preView.setPivotX(preView.getWidth() / 2);
                            preView.setPivotY(preView.getHeight());
                            preView.setRotationX(0);
                            preView.animate().setListener(null).rotationX(90).y(-preView.getHeight())
                                    .setDuration(duration).start();
                            break;
                        // Bottom mirrors up: the new view drops in from one height above, hinged
                        // at its bottom; the old view hinges at its top and leaves downward.
                        case DIRECTION_BOTTOM:
                            newView.setX(0);
                            newView.setY(-newView.getHeight());
                            newView.setPivotX(newView.getWidth() / 2);
                            newView.setPivotY(newView.getHeight());
                            newView.setRotationX(90);
                            last = newView.animate().rotationX(0).y(0);

                            preView.setX(0);
                            preView.setY(0);
                            preView.setPivotX(preView.getWidth() / 2);
                            preView.setPivotY(0);
                            preView.setRotationX(0);
                            preView.animate().setListener(null).rotationX(-90).y(preView.getHeight())
                                    .setDuration(duration).start();
                            break;
                        // An unknown direction only resets the new view's position; last is then
                        // the old view's animator moving y to 0, and it carries the listener.
                        default:
                            newView.setX(0);
                            newView.setY(0);
                            last = preView.animate().y(0);
                            break;
                    }
                    last.setListener(listener).setDuration(duration).start();
                } else {
                    listener.onAnimationEnd(null);
                }
                break;
            }
            // Any type code outside the four handled ones skips animation and reports the end
            // immediately.
            default:
                listener.onAnimationEnd(null);
                break;
        }
    }

    @Override
    public String toString() {
        return "SwitchInfo{" +
                "type:" + typeName(type) +
                ", duration:" + duration +
                '}';
    }
}
