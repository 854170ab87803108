/*
 * Receives boolean flow values; on each false it sets cursor visibility, through
 * TerminalPane.updateCursorShown, to whether the list can no longer scroll forward.
 */
package console

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollEdgeCollector(
    private val listState: LazyListState,
    private val cursorShown: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) TerminalPane.updateCursorShown(cursorShown, !listState.canScrollForward)
    }
}
