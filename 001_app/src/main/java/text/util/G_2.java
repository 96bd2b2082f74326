/*
 * Declares an abstract package-private subclass that adds no members.
 */
package text.util;

abstract class G_2 extends F_2 {
}
