package app.coroutine;

public abstract class ScopeKt {
    /**
     * Every call builds a new ScopeImpl. A null parent is passed through as given.
     */
    public static final Scope createScope(ScopeParent scopeParent) {
        return new ScopeImpl(scopeParent);
    }

    // Overload used for the default argument: bit 0 of the mask drops the parent.
    public static Scope createScope(ScopeParent scopeParent, int i, Object obj) {
        if ((i & 1) != 0) {
            scopeParent = null;
        }
        return createScope(scopeParent);
    }
}
