/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package ashy.earl.demo.kfclive;

public abstract class KfcLiveReservedH {
}
