package app.util

import U8.c_2
import kotlin.jvm.internal.g_2

/**
 * Returns the boxed class for a primitive class (int gives java.lang.Integer); any non-primitive
 * class is returned unchanged.
 */
inline fun <T : Any> c_2<T>.getJavaObjectType(): Class<T> {
  val clazz = (this as g_2).a() as Class<T>
  if (!clazz.isPrimitive) {
    return clazz
  }

  // Primitive classes are matched by their names, such as "int" or "void".
  return when (clazz.name) {
    "boolean" -> java.lang.Boolean::class.java as Class<T>
    "char" -> java.lang.Character::class.java as Class<T>
    "byte" -> java.lang.Byte::class.java as Class<T>
    "short" -> java.lang.Short::class.java as Class<T>
    "int" -> java.lang.Integer::class.java as Class<T>
    "float" -> java.lang.Float::class.java as Class<T>
    "long" -> java.lang.Long::class.java as Class<T>
    "double" -> java.lang.Double::class.java as Class<T>
    "void" -> java.lang.Void::class.java as Class<T>

    else -> clazz
  }
}
