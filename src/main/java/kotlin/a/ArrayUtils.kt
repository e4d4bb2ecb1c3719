package kotlin.a

/**
 * Returns a [List] that wraps the original array.
 */
public fun <T> Array<out T>.a(): List<T> = f.a(this)
