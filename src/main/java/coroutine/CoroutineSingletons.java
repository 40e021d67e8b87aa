/*
 * Enum of three coroutine marker states, whose constants are also wrapped in an entries list.
 */
package coroutine;

import kotlin.enums.EnumEntries;
import enumentries.EnumEntriesFactory;

public enum CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntries entries = EnumEntriesFactory.enumEntriesOf(values());
}
