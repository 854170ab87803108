package console

/**
 * Read once, on first use of the object; later changes to the property are not seen.
 */
object FeatureFlags {
    /** On unless the app is started with `-Ddevscenario.ios=false`. */
    val IOS_ENABLED: Boolean = System.getProperty("devscenario.ios", "true").toBoolean()
}
