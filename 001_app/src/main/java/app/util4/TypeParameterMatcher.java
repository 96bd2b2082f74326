/*
 * Tests whether an object fits a given class. Matchers are cached per class through
 * ThreadLocalState, and Object maps to a matcher that accepts everything.
 */
package app.util4;

import java.util.Map;

public abstract class TypeParameterMatcher {
  private static final TypeParameterMatcher NOOP = new TypeParameterMatcher() {
    @Override
    public boolean match(Object msg) {
      return true;
    }
  };

  TypeParameterMatcher() {}

  public static TypeParameterMatcher get(Class<?> parameterType) {
    Map<Class<?>, TypeParameterMatcher> getCache = ThreadLocalState.get().typeParameterMatcherGetCache();

    TypeParameterMatcher matcher = getCache.get(parameterType);
    if (matcher == null) {
      // Object matches anything, null included, so the shared NOOP skips the isInstance check.
      if (parameterType == Object.class) {
        matcher = NOOP;
      } else {
        matcher = new ClassMatcher(parameterType);
      }
      getCache.put(parameterType, matcher);
    }

    return matcher;
  }

  public abstract boolean match(Object msg);
    private static final class ClassMatcher extends TypeParameterMatcher {
        private final Class<?> type;

        ClassMatcher(Class<?> type) {
          this.type = type;
        }

        @Override
        public boolean match(Object msg) {
          // isInstance is false for null, so a String matcher accepts "x" but rejects null.
          return type.isInstance(msg);
        }
  }
}
