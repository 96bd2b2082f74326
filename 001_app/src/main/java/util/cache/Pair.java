/*
 * Mutable two-value holder compared by the contents of both fields, so it can serve as a map or
 * cache key.
 */
package util.cache;

import java.util.Objects;

public class Pair {

    Object first;
    Object second;

    public void set(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Pair)) return false;
        Pair other = (Pair) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, so swapped pairs hash alike and two equal members give 0. Calling
        // set on a pair already stored as a key changes its hash.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
