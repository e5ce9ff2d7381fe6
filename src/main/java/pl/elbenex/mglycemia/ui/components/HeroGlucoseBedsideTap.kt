/*
 * Suspends while detecting taps and calls the bedside callback on each double tap; a null callback
 * ignores them.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectBedsideTap(onBedsideRequest: (() -> Unit)?) {
    detectTapGestures(
        onDoubleTap = { onBedsideRequest?.invoke() },
    )
}
