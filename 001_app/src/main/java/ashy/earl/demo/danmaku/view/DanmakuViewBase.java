/*
 * Empty abstract base type for this package's danmaku views; it declares no members.
 */
package ashy.earl.demo.danmaku.view;

public abstract class DanmakuViewBase {

}
