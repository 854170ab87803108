package console

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads a chosen workspace directory into the [CliCompletionValues] that completion needs. Each source is read on its
 * own, and each fails soft.
 */
object WorkspaceLoader {

    /** Scans a workspace directory for the suggestion source files the console recognises. */
    fun load(dir: File): CliCompletionValues = CliCompletionValues(
        suites = readNames(File(dir, "suites.json"), ::suitesOf),
        presets = readNames(File(dir, "run-presets.json"), ::presetsOf),
        scenarios = findScenarioNames(dir),
        profiles = readNames(File(dir, "profiles/params.json"), ::passThrough),
    )

    /**
     * Parses [file] as JSON, picks the value to treat as an array with [selectArray], and returns the distinct
     * `name`s of the object entries in it. A missing file, a non-array value or any other problem returns an
     * empty list.
     */
    private fun readNames(file: File, selectArray: (JsonElement) -> JsonElement?): List<String> = runCatching {
        // A missing file is treated as no names rather than an error; the early return also skips
        // parsing.
        if (!file.isFile) return emptyList()
        selectArray(Json.parseToJsonElement(file.readText()))
            ?.let { it as? JsonArray }
            ?.mapNotNull { (it as? JsonObject)?.get("name")?.jsonPrimitive?.content }
            ?.distinct()
            .orEmpty()
    }.getOrDefault(emptyList())

    /**
     * Finds scenarios as the distinct, sorted `name`s of `*.scenario.json` and `*.chain.json` files under [dir]
     * (up to depth 8) that sit inside a scenario directory, skipping build and tooling directories.
     */
    private fun findScenarioNames(dir: File): List<String> {
        // WorkspaceFiles decides whether the directory may be walked at all; anything else yields
        // no scenarios.
        if (!WorkspaceFiles.isScannable(dir)) return emptyList()
        return dir.walkTopDown()
            .maxDepth(8)
            .onEnter { it == dir || it.name !in IGNORED_DIRS }
            .filter { it.isFile && (it.name.endsWith(".scenario.json") || it.name.endsWith(".chain.json")) }
            .filter { file ->
                file.parentFile.relativeTo(dir).invariantSeparatorsPath
                    .split('/')
                    .any { it in SCENARIO_DIRS }
            }
            .mapNotNull { file -> file.readName() }
            .distinct()
            .sorted()
            .toList()
    }

    /** Reads the `name` of a JSON file whose top level is an object, or null on any failure. */
    private fun File.readName(): String? = runCatching {
        (Json.parseToJsonElement(readText()) as? JsonObject)?.get("name")?.jsonPrimitive?.content
    }.getOrNull()

    /**
     * A root that is not an object, or lacks "suites", yields null and so an empty list.
     */
    private fun suitesOf(root: JsonElement): JsonElement? = (root as? JsonObject)?.get("suites")

    /**
     * Same rule as suitesOf, keyed on "presets".
     */
    private fun presetsOf(root: JsonElement): JsonElement? = (root as? JsonObject)?.get("presets")

    /**
     * The params file keeps its array at the top level, so the whole document is the array.
     */
    private fun passThrough(root: JsonElement): JsonElement = root

    /**
     * The workspace root itself is always entered even if its name matches one of these.
     */
    private val IGNORED_DIRS = setOf(".git", "build", "node_modules", ".gradle", ".idea")

    /** Directories whose `*.scenario.json`/`*.chain.json` files count as scenarios. */
    private val SCENARIO_DIRS = setOf("scenarios", "chains")
}
