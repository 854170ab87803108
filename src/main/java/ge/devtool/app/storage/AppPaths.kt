package ge.devtool.app.storage

import java.io.File

/**
 * A getter, so user.home is read again on every access.
 */
object AppPaths {
    /** The app's data folder in the user's home. */
    val dataDir: File get() = File(System.getProperty("user.home"), ".devscenario")
}
