/*
 * Declares an empty, package-private abstract base class with no members.
 */
package app.util4;

abstract class AbstractBase {
}
