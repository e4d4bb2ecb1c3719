package kotlin.a

import java.util.Collections

/**
 * Reverses elements in the list in-place.
 */

public fun <T> MutableList<T>.c() {
    // Mutates the receiver; no copy is made.
    Collections.reverse(this)
}
