/*
 * Moves a bind-flags argument in and out of a hooked call's argument array. read widens an Integer
 * or a Long to long, maskFlags clears bits, and write boxes the value back as the type
 * flagsAreLong names.
 */
package app.hook.activity;

/** The bind-flags argument of bindService and its variants: an int, or a long from Android 14 (U) on. */
public class BindArgs {
    private long flags;
    private final boolean isLong;

    private BindArgs(long flags, boolean isLong) {
        this.flags = flags;
        this.isLong = isLong;
    }

    public static BindArgs read(Object[] args, int index, boolean flagsAreLong) {
        return new BindArgs(((Number) args[index]).longValue(), flagsAreLong);
    }

    public long getFlags() {
        return flags;
    }

    public void maskFlags(int mask) {
        // The int mask widens with sign extension, so a non-negative mask such as 0xFFFF also
        // clears bits 32 to 63, while a negative mask keeps them.
        flags &= mask;
    }

    public void write(Object[] args, int index) {
        // The int cast drops bits 32 to 63.
        args[index] = isLong ? (Object) flags : (Object) (int) flags;
    }
}
