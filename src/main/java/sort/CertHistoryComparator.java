package sort;

import java.util.Comparator;

import app.minovel.MinoVelItem;

/**
 * Orders certificate history records by one field, numbered as in a history file line: 0 type,
 * 1 fingerprint, 2 notAfter, 3 openTime. The texts compare as they are; the dates sort in time
 * order because yyyy-MM-dd and yyyy-MM-dd HH:mm:ss are fixed-width.
 */
public final class CertHistoryComparator implements Comparator<MinoVelItem> {

    private final int field;

    public CertHistoryComparator(int field) {
        this.field = field;
    }

    @Override
    public int compare(MinoVelItem first, MinoVelItem second) {
        return fieldOf(first).compareTo(fieldOf(second));
    }

    private String fieldOf(MinoVelItem item) {
        return new String[] {item.type, item.fingerprint, item.notAfter, item.openTime}[field];
    }
}
