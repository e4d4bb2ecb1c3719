package kotlin.a

/**
 * Returns the size of this iterable if it is known, or [default] if the size is unknown.
 */

@PublishedApi
internal fun <T> Iterable<T>.a(default: Int): Int = if (this is Collection<*>) this.size else default
