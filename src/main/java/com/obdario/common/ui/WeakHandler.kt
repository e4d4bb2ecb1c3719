/*
 * Handler holding its target weakly; ref.get() returns null once collected.
 */
package com.obdario.common.ui

import android.os.Handler
import java.lang.ref.WeakReference

open class WeakHandler<T> : Handler {
    val ref: WeakReference<T>

    constructor(o: T) {
        ref = WeakReference(o)
    }
}
