package enums;

/**
 * Helpers for the states, types and levels that the code numbers 1..n in declaration order
 * (its enums kept as ints): all values of a kind, and the ordinal of one value.
 */
public final class BtStateMapper {
    private BtStateMapper() {
    }

    /** The values 1..count in order, as an enum's values() would list them. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int[] typeValues(int count) {
        return values(count);
    }

    public static int[] getStates(int count) {
        return values(count);
    }

    /** The ordinal of a value: value 1 is ordinal 0. */
    public static int ordinal(int value) {
        return value - 1;
    }

    public static int mapState(int value) {
        return ordinal(value);
    }

    public static int mapType(int value) {
        return ordinal(value);
    }
}
