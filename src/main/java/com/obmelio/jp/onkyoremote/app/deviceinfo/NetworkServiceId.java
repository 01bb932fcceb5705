/*
 * Maps each ISCP network service code to its constant and back. id() gives a constant's code, and
 * toEnum() searches values() for the constant holding a given code.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

/**
 * Network services, with the ISCP service code (the NRI netservice id, NSV and NLT) as id().
 * THIS_DEVICE and DEMO are the app's own and have ids no receiver uses.
 */
public enum NetworkServiceId {
    DLNA(0x00),
    FAVORITE(0x01),
    VTUNER(0x02),
    SERIUS_XM(0x03),
    PANDORA(0x04),
    RHAPSODY(0x05),
    LAST_FM(0x06),
    NAPSTER(0x07),
    SLACKER(0x08),
    MEDIAFLY(0x09),
    SPOTIFY(0x0A),
    AUPEO(0x0B),
    RADIKO(0x0C),
    E_OBMELIO(0x0D),
    TUNEIN(0x0E),
    MP3TUNES(0x0F),
    SIMFY(0x10),
    HOME_MEDIA(0x11),
    DEEZER(0x12),
    AIRPLAY(0x18),
    TIDAL(0x1B),
    USB_FRONT(0xF0),
    USB_REAR(0xF1),
    INTERNET_RADIO(0xF2),
    NET_TOP(0xF3),
    BLUETOOTH(0xF4),
    NONE(0xFF),
    THIS_DEVICE(0x100),
    DEMO(0x101);

    private final int _id;

    NetworkServiceId(int id) {
        _id = id;
    }

    public int id() {
        return _id;
    }

    /**
     * Null for an id that no service has.
     */
    public static NetworkServiceId toEnum(int id) {
        // This is a linear scan over every constant, and no two codes repeat. For example, 0x0A
        // returns SPOTIFY, and 0x13, which no constant holds, falls through to null.
        for (NetworkServiceId s : values()) {
            if (s._id == id) {
                return s;
            }
        }
        return null;
    }
}
