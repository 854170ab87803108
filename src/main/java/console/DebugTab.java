/*
 * Enumerates three debug tabs, with their entries list built once from values().
 */
package console;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DebugTab {
    Logs,
    Network,
    Terminal;
    
    private static final EnumEntries<DebugTab> entries = EnumEntriesKt.enumEntries(values());

}
