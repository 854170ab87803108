/*
 * Prints "level/tag: message" to standard error, adding ": throwable" when one is given; w and e
 * differ only in the level letter.
 */
package ge.devtool.app.storage

/** Writes warnings and errors to standard error. */
object AppLogger {
    fun w(tag: String, message: String, throwable: Throwable?) = log("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable?) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message" + (throwable?.let { ": $it" } ?: ""))
    }
}
