package console

/** Dynamic values spliced into the suggestion engine — the suite ids / presets /
 *  scenario names / profiles that completion suggests and validates. */
data class CliCompletionValues(
    val suites: List<String> = emptyList(),
    val presets: List<String> = emptyList(),
    val scenarios: List<String> = emptyList(),
    val profiles: List<String> = emptyList(),
)
