/*
 * Declares an empty abstract base class with no fields or methods.
 */
package ashy.earl.torralix_page.core;

public abstract class PageBase2 {}
