/*
 * Maps each ISCP selector code to its input constant and back. id() gives a constant's code, and
 * toEnum() scans values() for a match. Codes with gaps between them, such as 0x13 to 0x1F, belong
 * to no input.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

/**
 * Inputs, with the ISCP selector code (the SLI parameter and the NRI selector id) as id().
 */
public enum SelectorId {
    VIDEO1(0x00),
    VIDEO2(0x01),
    VIDEO3(0x02),
    VIDEO4(0x03),
    VIDEO5(0x04),
    VIDEO6(0x05),
    VIDEO7(0x06),
    EXTRA1(0x07),
    EXTRA2(0x08),
    EXTRA3(0x09),
    DVD(0x10),
    STRM_BOX(0x11),
    TV(0x12),
    TAPE1(0x20),
    TAPE2(0x21),
    PHONO(0x22),
    CD(0x23),
    TUNER_FM(0x24),
    TUNER_AM(0x25),
    TUNER(0x26),
    MUSIC_SERVER(0x27),
    INTERNET_RADIO(0x28),
    USB_FRONT(0x29),
    USB_REAR(0x2A),
    NETWORK(0x2B),
    USB_TOGGLE(0x2C),
    AIRPLAY(0x2D),
    BLUETOOTH(0x2E),
    MULTI_CH(0x30),
    TUNER_XM(0x31),
    TUNER_SIRIUS(0x32),
    TUNER_DAB(0x33),
    UNIVERSAL_PORT(0x40),
    LINE(0x41),
    LINE2(0x42),
    OPTICAL(0x44),
    COAXIAL(0x45),
    HDMI5(0x55),
    HDMI6(0x56),
    HDMI7(0x57),
    SOURCE(0x80),
    // no input known yet
    UNKNOWN(-1);

    private final int _id;

    SelectorId(int id) {
        _id = id;
    }

    public int id() {
        return _id;
    }

    /**
     * Null for an id that no input has.
     */
    public static SelectorId toEnum(int id) {
        // UNKNOWN holds -1, so toEnum(-1) returns UNKNOWN, not null. A code with no constant, such
        // as 0x13, returns null.
        for (SelectorId s : values()) {
            if (s._id == id) {
                return s;
            }
        }
        return null;
    }
}
