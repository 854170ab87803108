/*
 * Keeps the captured transactions in a state flow that collectors observe. add() appends, clear()
 * empties the list, and each change publishes a new list.
 */
package ge.devtool.app

import ge.devtool.app.model.NetworkTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The captured transactions, oldest first. */
object NetworkLogStore {
    private val _state = MutableStateFlow<List<NetworkTransaction>>(emptyList())
    val state: StateFlow<List<NetworkTransaction>> = _state.asStateFlow()

    /**
     * update() retries its compare-and-set, so concurrent adds are not lost; each add publishes a
     * new list.
     */
    fun add(transaction: NetworkTransaction) = _state.update { it + transaction }

    fun clear() {
        _state.value = emptyList()
    }
}
