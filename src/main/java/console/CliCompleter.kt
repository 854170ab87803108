/*
 * Completes the devscenario command line one word at a time. complete splits the typed text with
 * tokenize and picks candidates by the word's position: the program name, then a command, then
 * subcommands or options, then an option's value. It keeps only candidates that extend the word
 * being typed. The result carries the offset where that word begins, which insertSuggestion uses
 * to cut the line and append the chosen value, quoted for the shell when needed. Only suite,
 * preset, scenario and profile values come from the passed config; every other list is built in
 * here.
 */
package console

/**
 * Completion for `devscenario`'s own commands in the integrated terminal. The value completions
 * come from the open project's config. Honours FeatureFlags.IOS_ENABLED: with iOS off, platform
 * values and the iOS-only flags don't appear.
 */
object CliCompleter {

    /** The open project's config values, and whether iOS is on, for the value of a flag. */
    private class CompletionContext(
        val config: CliCompletionValues,
        val iosEnabled: Boolean
    )

    /**
     * Completions for the command line as typed so far. Null means nothing to offer or nothing
     * done.
     */
    fun complete(
        typedSoFar: String,
        config: CliCompletionValues,
        iosEnabled: Boolean = FeatureFlags.IOS_ENABLED
    ): CompletionResult? {
        /**
         * For "devscenario run --su" this yields tokens [devscenario, run], current "--su" and
         * replaceStart 16.
         */
        val (tokens, current, replaceStart) = tokenize(typedSoFar)
        val suggestions: List<CliSuggestion>? = when {
            // No finished word yet: the program name is offered only once something has been
            // typed, so an empty line gets null.
            tokens.isEmpty() ->
                listOf(CliSuggestion("devscenario", "Dev Scenario's command line"))
                    .takeIf { current.isNotEmpty() }
            // Any other program's command line gets no completion.
            tokens[0] != "devscenario" -> null
            // With only the program name finished, the word being typed is the command.
            tokens.size == 1 -> commands
            else -> commandSuggestions(tokens, current, CompletionContext(config, iosEnabled))
        }
        /**
         * Matching ignores case, and a word already typed in full is dropped, so "run" alone
         * offers nothing more.
         */
        val matches = suggestions.orEmpty().filter {
            it.value.startsWith(current, ignoreCase = true) && it.value != current
        }
        /**
         * An empty match list becomes null, so an unknown subcommand or a free-text value also
         * ends in null.
         */
        return if (matches.isEmpty()) null else CompletionResult(replaceStart, matches)
    }

    /**
     * The commands offered as the second word.
     */
    private val commands = listOf(
        CliSuggestion("run", "Run a project, a flow, a folder of flows or a bundle"),
        CliSuggestion("suites", "Check that every scenario is in a suite"),
        CliSuggestion("zephyr", "Report results to Zephyr Scale, or check its setup"),
        CliSuggestion("help", "Show how to use it")
    )

    /** One option's metadata, for completion. */
    data class Option(
        val name: String,
        val hint: String,
        val value: ValueKind? = null,
        val repeats: Boolean = false
    )

    /**
     * OTHER marks an option that takes a value with no fixed choices; valueSuggestions gives it an
     * empty list, so nothing is offered there.
     */
    enum class ValueKind { SUITE, PRESET, SCENARIO, PROFILE, PLATFORM, ANDROID_DRIVER, IOS_DRIVER, MUTATE_SPLIT, ON_OFF, OTHER }

    /**
     * These options are shared: they are appended both to `zephyr push` and to `run`.
     */
    private val zephyrOptions = listOf(
        Option("--zephyr-cycle", "The test cycle: KEY or PROJ=KEY", ValueKind.OTHER, repeats = true),
        Option("--zephyr-cycle-name", "Name for a new test cycle", ValueKind.OTHER),
        Option("--zephyr-dry-run", "Show what would be reported"),
        Option("--zephyr-strict", "A reporting problem fails the run")
    )

    /**
     * Shared by `zephyr push` and `zephyr check`.
     */
    private val projectOption = Option("--project", "The project folder or bundle", ValueKind.OTHER)

    /** The options of `zephyr push`. */
    private val zephyrCommandOptions: List<Option> = listOf(projectOption, Option("--pretty", "Readable output")) + zephyrOptions

    /**
     * The full `run` option list; commandSuggestions removes the iOS-only flags from it when iOS
     * is off.
     */
    private val runOptions = listOf(
        Option("--suite", "Run this suite of the project", ValueKind.SUITE),
        Option("--preset", "Run the suite with this run preset", ValueKind.PRESET),
        Option("--scenario", "Run this scenario or chain instead of a suite", ValueKind.SCENARIO),
        Option("--profile", "The param profile to use", ValueKind.PROFILE),
        Option("--platform", "android, ios or both", ValueKind.PLATFORM),
        Option("--device", "Run on this device (serial or UDID)", ValueKind.OTHER),
        Option("--devices", "Run on exactly these devices: A,B,…", ValueKind.OTHER),
        Option("--ios-physical", "The iOS device is a physical one"),
        Option("--pretty", "Readable progress lines instead of JSON"),
        Option("--retries", "Run a failed item again, up to N more times", ValueKind.OTHER),
        Option("--fail-fast", "Stop after the first item that fails"),
        Option("--with-mocks", "Serve mocks even when none are selected"),
        Option("--no-mocks", "Serve no mocks"),
        Option("--artifact-root", "Folder for the run's artifacts", ValueKind.OTHER),
        Option("--run-id", "The run's id in its artifacts", ValueKind.OTHER),
        Option("--shard-split", "Share the runs out over N devices", ValueKind.OTHER),
        Option("--shard-all", "Every run on each of N devices", ValueKind.OTHER),
        Option("--env", "Set a variable: KEY=VALUE", ValueKind.OTHER, repeats = true),
        Option("--timeout", "Stop after this many milliseconds", ValueKind.OTHER),
        Option("--wait-timeout-ms", "Default wait for elements, in milliseconds", ValueKind.OTHER),
        Option("--filter-tag", "Only the flows with this tag", ValueKind.OTHER),
        Option("--timing", "Print where the time went"),
        Option("--timing-summary", "Same as --timing"),
        Option("--app-id", "The app's package or bundle id", ValueKind.OTHER),
        Option("--coverage", "Record which elements the steps touched"),
        Option("--android-driver-mode", "uiautomator-shell or in-app-sdk", ValueKind.ANDROID_DRIVER),
        Option("--ios-driver-mode", "wda or in-app-sdk", ValueKind.IOS_DRIVER),
        Option("--android-cross-app-fallback", "Fall back to UIAutomator: on or off", ValueKind.ON_OFF),
        Option("--ios-auto-fallback", "Fall back to WDA: on or off", ValueKind.ON_OFF),
        Option("--mutate", "Measure how strong each flow is"),
        Option("--mutate-max", "Breaks per flow at most", ValueKind.OTHER),
        Option("--mutate-budget", "Total time for the breaks, e.g. 30m", ValueKind.OTHER),
        Option("--mutate-min-score", "Fail when a flow scores below N%", ValueKind.OTHER),
        Option("--mutate-units", "Break only these units: A,B", ValueKind.OTHER),
        Option("--mutate-ignore", "Elements never to break (a file)", ValueKind.OTHER),
        Option("--mutate-split", "split or each", ValueKind.MUTATE_SPLIT),
        Option("--zephyr", "Report the results to Zephyr Scale")
    ) + zephyrOptions

    /** The iOS-only flags — dropped from `run`'s options while iOS is off. */
    private val iosOnlyFlags = setOf("--ios-physical", "--ios-driver-mode", "--ios-auto-fallback")

    private fun commandSuggestions(tokens: List<String>, current: String, context: CompletionContext): List<CliSuggestion>? {
        // Callers pass at least two tokens, so tokens[1] is the command word.
        return when (tokens[1]) {
            "suites" ->
                if (tokens.size == 2) listOf(CliSuggestion("check", "Fail when a scenario is in no suite")) else null
            "zephyr" -> {
                // Two tokens means the word being typed is the subcommand.
                if (tokens.size == 2) {
                    listOf(
                        CliSuggestion("push", "Report a run's results"),
                        CliSuggestion("check", "Check the Zephyr setup")
                    )
                } else {
                    // An unknown subcommand gets an empty option list, which leads to no
                    // suggestions.
                    val options = when (tokens[2]) {
                        "push" -> zephyrCommandOptions
                        "check" -> listOf(projectOption)
                        else -> emptyList()
                    }
                    // Only the words after `zephyr <sub>` count as already-given options.
                    optionSuggestions(options, tokens.drop(3), current, context)
                }
            }
            "run" -> {
                // The filter also means a pending iOS-only flag finds no option and so gets no
                // value suggestions.
                val options = if (context.iosEnabled) runOptions else runOptions.filter { it.name !in iosOnlyFlags }
                optionSuggestions(options, tokens.drop(2), current, context)
            }
            else -> null
        }
    }

    private fun optionSuggestions(options: List<Option>, afterCommand: List<String>, current: String, context: CompletionContext): List<CliSuggestion>? {
        // The last finished word decides whether a value is expected, e.g. after "--platform" the
        // next word is its value.
        val pending = options.firstOrNull { it.name == afterCommand.lastOrNull() }
        // A word starting with "-" is read as a new option name even after an option that takes a
        // value.
        val valueKind = pending?.value?.takeUnless { current.startsWith("-") }
        // For OTHER this returns an empty list, so complete gives null.
        if (valueKind != null) return valueSuggestions(valueKind, context)
        // The current word is a value, not an option name.
        if (current.isNotEmpty() && !current.startsWith("-")) return null
        // Options already on the line are left out unless they may repeat, like --env and
        // --zephyr-cycle.
        return options
            .filter { it.repeats || it.name !in afterCommand }
            .map { CliSuggestion(it.name, it.hint) }
    }

    /**
     * The choices for one kind of value; suite, preset, scenario and profile names come from the
     * open project's config.
     */
    private fun valueSuggestions(kind: ValueKind, context: CompletionContext): List<CliSuggestion> = when (kind) {
        ValueKind.SUITE -> context.config.suites.map { CliSuggestion(it, "suite") }
        ValueKind.PRESET -> context.config.presets.map { CliSuggestion(it, "run preset") }
        ValueKind.SCENARIO -> context.config.scenarios.map { CliSuggestion(it, "scenario or chain") }
        ValueKind.PROFILE -> context.config.profiles.map { CliSuggestion(it, "param profile") }
        // With iOS off, "android" is the only platform offered.
        ValueKind.PLATFORM ->
            (if (context.iosEnabled) listOf("android", "ios", "both") else listOf("android"))
                .map { CliSuggestion(it, "platform") }
        ValueKind.ANDROID_DRIVER -> listOf("uiautomator-shell", "in-app-sdk").map { CliSuggestion(it, "Android driver") }
        ValueKind.IOS_DRIVER -> listOf("wda", "in-app-sdk").map { CliSuggestion(it, "iOS driver") }
        ValueKind.MUTATE_SPLIT -> listOf("split", "each").map { CliSuggestion(it, "how devices share the breaks") }
        ValueKind.ON_OFF -> listOf("on", "off").map { CliSuggestion(it, "") }
        // No known choices, so nothing is offered.
        ValueKind.OTHER -> emptyList()
    }

    /**
     * Tokens from the command line, the word being typed, and where that word starts so a
     * chosen suggestion can replace it. Quoted text stays in one word.
     */
    fun tokenize(line: String): Triple<List<String>, String, Int> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        // The quote character that opened the current quoted run, or null outside quotes.
        var quote: Char? = null
        // The offset where the current word begins; it counts an opening quote, so replacing from
        // it replaces the quote too.
        var start = 0
        for (i in line.indices) {
            val c = line[i]
            when {
                // Only the same quote character closes the run, so "it's" inside double quotes
                // stays one word.
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                // Quote characters are not kept in the word.
                c == '\'' || c == '"' -> quote = c
                // Whitespace ends a word only outside quotes; runs of spaces add no empty tokens.
                c.isWhitespace() -> {
                    if (current.isNotEmpty()) tokens.add(current.toString())
                    current.clear()
                    // Moves to the next character, so with a trailing space the current word is
                    // empty and starts at the line's end.
                    start = i + 1
                }
                else -> current.append(c)
            }
        }
        // The unfinished last word is returned apart from the tokens and never added to them.
        return Triple(tokens, current.toString(), start)
    }

    /**
     * The line with the word at [replaceStart] replaced by [value] — quoted when it would not
     * survive the shell unquoted.
     */
    fun insertSuggestion(line: String, replaceStart: Int, value: String, shell: TerminalShell.ShellKind): String {
        // Everything from replaceStart on is dropped, not just the word; an out-of-range start is
        // clamped to the line.
        val prefix = line.substring(0, replaceStart.coerceIn(0, line.length))
        // The trailing space lets the next word be typed straight away.
        return prefix + quoteIfNeeded(value, shell) + " "
    }

    private fun quoteIfNeeded(value: String, shell: TerminalShell.ShellKind): String {
        // The characters that stay unquoted; POSIX shells also allow comma, at-sign and percent.
        val safe = if (shell == TerminalShell.ShellKind.Posix) "-_.,/=:@+%" else "-_./=:+"
        val unsafe = value.any { !it.isLetterOrDigit() && it !in safe }
        // An empty value is always quoted, giving '' or "" so it still counts as a word.
        if (value.isNotEmpty() && !unsafe) return value
        return when (shell) {
            // POSIX quoting: end the quote, add an escaped quote, reopen, so it's becomes
            // 'it'\''s'.
            TerminalShell.ShellKind.Posix -> "'" + value.replace("'", "'\\''") + "'"
            // PowerShell writes a single quote inside single quotes as two.
            TerminalShell.ShellKind.PowerShell -> "'" + value.replace("'", "''") + "'"
            // For cmd a double quote inside the quotes is doubled.
            TerminalShell.ShellKind.Cmd -> "\"" + value.replace("\"", "\"\"") + "\""
        }
    }
}
