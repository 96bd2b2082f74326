/*
 * Empty abstract base type that declares no members or behaviour.
 */
package ashy.earl.torralix_page.core;

public abstract class PageBase {
}
