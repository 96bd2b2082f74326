/*
 * Declares a public class with no fields, constructors or methods.
 */
package ashy.earl.demo.danmaku.api;

public class ImgCheckApi {
}
