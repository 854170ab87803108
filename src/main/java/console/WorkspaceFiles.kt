package console

import java.io.File

/**
 * A plain file or a missing path is never scannable.
 */
object WorkspaceFiles {
    /** Whether [dir] may be walked for scenarios: it is an existing directory. */
    fun isScannable(dir: File): Boolean = dir.isDirectory
}
