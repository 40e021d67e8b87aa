/*
 * Wraps an enum constant array in an EnumEntries list after rejecting a null array; the list order
 * is the array order.
 */
package enumentries;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesFactory {
    public final static EnumEntries enumEntriesOf(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntriesList(entries);
    }
}
