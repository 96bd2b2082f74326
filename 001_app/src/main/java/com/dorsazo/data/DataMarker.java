/*
 * Empty abstract class with no members or behaviour of its own.
 */
package com.dorsazo.data;

public abstract class DataMarker {
}
