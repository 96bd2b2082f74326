/*
 * A Kotlin property that is also a no-argument function, read through get.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface Property2 extends KProperty, Function0 {
    Object get();
}
