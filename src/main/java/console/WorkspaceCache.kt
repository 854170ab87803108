package console

import java.io.File
import java.nio.file.Path
import java.util.HashMap

/**
 * Caches one [TerminalSession] per project path so later calls for the same path get the same session back.
 */
object WorkspaceCache {

    /** The project path string maps to the stable session for that path. */
    private val cache = HashMap<String, TerminalSession>()

    /**
     * The session for [canonicalPath], creating and caching it on first use. On creation the path is resolved to
     * its directory; if that is not an existing directory, the session starts in the user's home instead.
     */
    @Synchronized
    fun forDirectory(canonicalPath: String): TerminalSession {
        // The key is the string as given, so two spellings of one directory get separate sessions.
        return cache[canonicalPath] ?: run {
            val resolved = Path.of(canonicalPath).toFile()
            // A path that is not an existing directory falls back to the home directory, and that
            // session stays cached for the path.
            val startDir = if (resolved.isDirectory) resolved else File(System.getProperty("user.home"))
            TerminalSession(startDir).also { cache[canonicalPath] = it }
        }
    }
}
