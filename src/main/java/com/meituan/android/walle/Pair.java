/*
 * Immutable holder of two values, built through of, whose equality and hash compare both members
 * and treat null as an ordinary value.
 */
package com.meituan.android.walle;

final class Pair<A, B> {

    private final A first;

    private final B second;

    private Pair(A a, B b) {
        first = a;
        second = b;
    }

    public static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    public A getFirst() {
        return first;
    }

    @Override
    public int hashCode() {
        // Standard 31-based mix: with first and second both null, result goes 1, then 31*1+0 = 31,
        // then 31*31+0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a Pair equals only another Pair; two pairs with equal members are
        // equal whatever their type arguments.
        if (getClass() != obj.getClass())
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }
}
