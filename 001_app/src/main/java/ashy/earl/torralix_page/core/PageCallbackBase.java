/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package ashy.earl.torralix_page.core;

public abstract class PageCallbackBase {

}
