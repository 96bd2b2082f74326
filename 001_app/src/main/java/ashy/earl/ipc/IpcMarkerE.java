/*
 * Declares an empty abstract class with no fields or methods.
 */
package ashy.earl.ipc;

public abstract class IpcMarkerE {
}
