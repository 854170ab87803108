/*
 * Holds one suggestion, pairing a value with its hint text.
 */
package console

data class CliSuggestion(val value: String, val hint: String)
