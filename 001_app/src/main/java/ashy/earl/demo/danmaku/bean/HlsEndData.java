/*
 * Holds no state, so every instance carries only its type.
 */
package ashy.earl.demo.danmaku.bean;

public class HlsEndData {

    public HlsEndData() {
    }
}
