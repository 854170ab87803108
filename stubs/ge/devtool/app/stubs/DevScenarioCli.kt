/*
 * Stand-in for the devscenario command line. The real one runs suites on devices and reports to
 * Zephyr Scale; this one says what it was asked and that running flows is not part of this build.
 */
package ge.devtool.app.stubs

object DevScenarioCli {
    /** Returns the exit status: always 1. */
    fun run(args: List<String>): Int {
        println("devscenario ${args.joinToString(" ")}")
        println("Running flows is not part of this build.")
        return 1
    }
}
