/*
 * A Kotlin classifier and annotated element that also exposes its name.
 */
package app.reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

public interface Nameable extends KClassifier, KAnnotatedElement {
    String getName();
}
