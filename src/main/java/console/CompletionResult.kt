/*
 * The offset where the replaced word starts, plus its suggestions.
 */
package console

data class CompletionResult(val start: Int, val suggestions: List<CliSuggestion>)
