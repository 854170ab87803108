package console

/**
 * Running makes the console refresh its elapsed-time text every second.
 */
enum class RunState { Running, Passed, Failed }

/** One run of a flow: its state, its output so far and, once it failed, its error. */
data class FlowRun(
    val state: RunState,
    /** Epoch ms of the start; 0 when none was recorded. */
    val startedAt: Long = 0L,
    val durationMs: Long = 0L,
    val error: String = "",
    private val log: List<String> = emptyList(),
) {
    /**
     * The only way to read the log from outside; the list itself is private.
     */
    fun logLines(): List<String> = log

    fun errorText(): String = error
}
