package console

import ge.devtool.app.ui.chrome.StatusTone

/**
 * A status chip: a tone for its dot and the text beside it.
 */
class StatusChip(
    val isActive: Boolean,
    val tone: StatusTone,
    val text: String,
)
