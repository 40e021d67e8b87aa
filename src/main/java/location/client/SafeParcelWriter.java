/*
 * Writes values in the safe-parcel layout that SafeParcelReader reads. Each field starts with an
 * int whose low 16 bits are the field tag and whose high 16 bits are the byte size, or all ones
 * when a separate size int follows. Variable-length values get a placeholder size that
 * writeBlockSize fills in after the payload. beginObjectHeader and finishHeader wrap a whole
 * object in the same way.
 */
package location.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class SafeParcelWriter {

    public static void writeFloat(Parcel parcel, int tag, float value) {
        writeTag(parcel, tag, 4);
        parcel.writeFloat(value);
    }

    public static void writeLong(Parcel parcel, int tag, long value) {
        writeTag(parcel, tag, 8);
        parcel.writeLong(value);
    }

    public static void writeBundle(Parcel parcel, int tag, Bundle bundle,
                                   boolean mayBeNull) {
        // A null bundle writes no field at all.
        if (bundle == null) {
            return;
        }

        int bundleSize = writeHeader(parcel, tag);
        parcel.writeBundle(bundle);
        writeBlockSize(parcel, bundleSize);
    }

    public static void writeStrongBinder(Parcel parcel, int tag,
                                         IBinder binder, boolean mayBeNull) {
        // A null binder writes no field at all, so the reader keeps its default.
        if (binder == null) {
            return;
        }

        int binderSize = writeHeader(parcel, tag);
        parcel.writeStrongBinder(binder);
        writeBlockSize(parcel, binderSize);
    }

    public static void writeParcelable(Parcel parcel, int tag,
                                       Parcelable value, int parcelFlags, boolean mayBeNull) {
        if (value == null) {
            // With mayBeNull, a null is written as the field with size 0; without it, the field is
            // left out.
            if (mayBeNull) {
                writeTag(parcel, tag, 0);
            }
            return;
        }

        int parcelableSize = writeHeader(parcel, tag);
        value.writeToParcel(parcel, parcelFlags);
        writeBlockSize(parcel, parcelableSize);
    }

    public static void writeString(Parcel parcel, int tag,
                                   String value, boolean mayBeNull) {
        if (value == null) {
            if (mayBeNull) {
                writeTag(parcel, tag, 0);
            }
            return;
        }

        int stringSize = writeHeader(parcel, tag);
        parcel.writeString(value);
        writeBlockSize(parcel, stringSize);
    }

    public static void writeBoolean(Parcel parcel, int tag, boolean value) {
        // Stored as a 4-byte int, 1 or 0.
        writeTag(parcel, tag, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeParcelableArray(Parcel parcel, int tag,
                                            Parcelable[] valueArray, int parcelFlags, boolean mayBeNull) {
        if (valueArray == null) {
            return;
        }
        int listSize = writeHeader(parcel, tag);
        int count = valueArray.length;
        // The item count comes first; each entry is then an int, 0 for null or the item's byte
        // length followed by the item.
        parcel.writeInt(count);
        for (int i = 0; i < count; i++) {
            Parcelable parcelable = valueArray[i];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableItem(parcel, parcelable, parcelFlags);
            }
        }
        writeBlockSize(parcel, listSize);
    }

    private static void writeParcelableItem(Parcel parcel,
                                            Parcelable value, int parcelFlags) {
        // When writing an object in an array or list, this sequence can be used.
        int startPosition = parcel.dataPosition();
        // The 1 is a placeholder that is overwritten below with the item's byte length.
        parcel.writeInt(1);
        int valueSize = parcel.dataPosition();
        value.writeToParcel(parcel, parcelFlags);
        int endPosition = parcel.dataPosition();
        // For example, starting at 40, the marker fills 40 to 43 and the item writes from 44 to
        // 52, so 8 is written at 40 and the position returns to 52.
        parcel.setDataPosition(startPosition);
        parcel.writeInt(endPosition - valueSize);
        parcel.setDataPosition(endPosition);
    }

    private static int writeHeader(Parcel parcel, int tag) {
        // ORing with -65536 sets the high 16 bits to all ones, meaning the real size is in the
        // next int, which starts as 0.
        parcel.writeInt(tag | -65536);
        parcel.writeInt(0);
        // Returns the position just after the placeholder, which writeBlockSize uses as the
        // payload start.
        return parcel.dataPosition();
    }

    private static void writeBlockSize(Parcel parcel, int headerPosition) {
        int end = parcel.dataPosition();
        // For example, with the placeholder at 104, payload start 108 and end 120, it seeks to
        // 104, writes 12, and goes back to 120 so that later writes append.
        parcel.setDataPosition(headerPosition - 4);
        parcel.writeInt(end - headerPosition);
        parcel.setDataPosition(end);
    }

    public static void finishHeader(Parcel parcel, int headerPosition) {
        writeBlockSize(parcel, headerPosition);
    }

    private static void writeTag(Parcel parcel, int tag, int byteSize) {
        // A size of 65535 or more cannot fit in the high half, so it uses the all-ones marker and
        // a separate int; writeInt with tag 3 instead writes the single header 3 | (4 << 16) =
        // 262147.
        if (byteSize >= 65535) {
            parcel.writeInt(tag | -65536);
            parcel.writeInt(byteSize);
        } else {
            parcel.writeInt(tag | (byteSize << 16));
        }
    }

    public static void writeInt(Parcel parcel, int tag, int value) {
        writeTag(parcel, tag, 4);
        parcel.writeInt(value);
    }

    public static void writeList(Parcel parcel, int tag,
                                 List valueList, boolean mayBeNull) {
        if (valueList == null) {
            if (mayBeNull) {
                writeTag(parcel, tag, 0);
            }
            return;
        }
        int listSize = writeHeader(parcel, tag);
        int count = valueList.size();
        parcel.writeInt(count);
        for (int i = 0; i < count; i++) {
            Parcelable parcelable = (Parcelable) valueList.get(i);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                // List items are written with flags 0, while writeParcelableArray passes the
                // caller's flags.
                writeParcelableItem(parcel, parcelable, 0);
            }
        }
        writeBlockSize(parcel, listSize);
    }

    public static int beginObjectHeader(Parcel parcel) {
        // Objects use the fixed tag 20293 with a size placeholder; callers pass the returned
        // position to finishHeader after they have written all fields.
        return writeHeader(parcel, 20293);
    }
}
