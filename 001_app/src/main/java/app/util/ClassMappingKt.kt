/*
 * Maps a KClass to its boxed Java class. Non-primitive classes pass through unchanged, while a
 * primitive such as int yields java.lang.Integer.
 */
package app.util

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

inline fun <T : Any> KClass<T>.getJavaObjectType(): Class<T> {
  val clazz = (this as ClassBasedDeclarationContainer).jClass as Class<T>
  if (!clazz.isPrimitive) {
    return clazz
  }

  // Any other primitive name falls back to the primitive class itself.
  return when (clazz.name) {
    "boolean" -> Boolean::class.javaObjectType as Class<T>
    "char" -> Char::class.javaObjectType as Class<T>
    "byte" -> Byte::class.javaObjectType as Class<T>
    "short" -> Short::class.javaObjectType as Class<T>
    "int" -> Int::class.javaObjectType as Class<T>
    "float" -> Float::class.javaObjectType as Class<T>
    "long" -> Long::class.javaObjectType as Class<T>
    "double" -> Double::class.javaObjectType as Class<T>
    "void" -> Void::class.javaObjectType as Class<T>

    else -> clazz
  }
}
