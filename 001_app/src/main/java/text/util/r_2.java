/*
 * Declares a public abstract subclass that adds no members.
 */
package text.util;

public abstract class r_2 extends H_2 {
}
