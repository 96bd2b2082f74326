/*
 * Declares an empty abstract class with no fields or methods.
 */
package ashy.earl.demo.kfclive;

public abstract class KfcLiveBaseS {
}
