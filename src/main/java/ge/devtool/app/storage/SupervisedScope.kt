package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A background scope in which one failed child does not cancel the others. */
fun supervisedScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
