/*
 * Lists the receiver's zones in a fixed order. index() and bit() follow that order, and toEnum()
 * maps an index back to a zone.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

public enum ZoneId {
    MAIN,
    ZONE2,
    ZONE3,
    ZONE4;

    /**
     * 0 for MAIN up to 3 for ZONE4.
     */
    public int index() {
        return ordinal();
    }

    /**
     * The zone's bit in the NRI zone masks: MAIN 1, ZONE2 2, ZONE3 4, ZONE4 8.
     */
    public int bit() {
        return 1 << index();
    }

    /**
     * Null for an index outside 0..3.
     */
    public static ZoneId toEnum(int index) {
        ZoneId[] zones = values();
        // This guard keeps zones[index] from throwing ArrayIndexOutOfBoundsException. For example,
        // 4 or -1 return null.
        if (index < 0 || index >= zones.length) {
            return null;
        }
        return zones[index];
    }
}
