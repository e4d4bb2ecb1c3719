package kotlin.a

/**
 * Returns an empty read-only list.
 */
public fun <T> a(): List<T> = s.a as List<T>

/**
 * Returns the last index of the list.
 */

@Suppress("NOTHING_TO_INLINE")
public inline fun <T> List<T>.a(): Int {
    // Gives -1 for an empty list.
    return this.size - 1
}

// Note: optimizes the list when returns.
// This does not necessarily return a new list unless the original one contains only one item.
@PublishedApi internal fun <T> List<T>.b(): List<T> {
    return when (this.size) {
        0 -> g.a()
        1 -> g.a(this[0])
        else -> this
    }
}
