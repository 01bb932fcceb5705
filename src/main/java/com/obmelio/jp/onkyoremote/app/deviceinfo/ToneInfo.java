/*
 * Describes the treble and bass range of one speaker group. create() has the StepRangeInfo base
 * parse the attribute map. It keeps the object only if the parse succeeds and name() equals one of
 * the TypeEnum keys. Because index() follows declaration order, it matches the order of the tone
 * commands, and bit() packs the seven groups into one mask.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

/**
 * Treble and bass range of one speaker group, from an NRI control whose id names the group.
 */
public class ToneInfo extends StepRangeInfo {
    /**
     * In the order of the zone tone commands TFR TFW TFH TCT TSR TSB TSW; the key is the NRI
     * control id.
     */
    public enum TypeEnum {
        FRONT("Front"),
        FRONT_WIDE("Front Wide"),
        FRONT_HIGH("Front High"),
        CENTER("Center"),
        SURROUND("Surround"),
        SURROUND_BACK("Surround Back"),
        SUBWOOFER("Subwoofer");

        private final String _key;

        TypeEnum(String key) {
            _key = key;
        }

        public int index() {
            return ordinal();
        }

        public int bit() {
            // The bits run FRONT 1, FRONT_WIDE 2, FRONT_HIGH 4, CENTER 8, SURROUND 16,
            // SURROUND_BACK 32 and SUBWOOFER 64. All seven together make 127.
            return 1 << index();
        }

        public static TypeEnum[] all() {
            return values();
        }

        static TypeEnum fromKey(String key) {
            for (TypeEnum t : values()) {
                // The match is exact and case-sensitive, so "front wide" or "FrontWide" gives
                // null.
                if (t._key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private TypeEnum _type;

    private ToneInfo() {
    }

    /**
     * Null when the id names no speaker group or the range does not parse.
     */
    static ToneInfo create(HashMap<String, String> keyAttrMap) {
        ToneInfo toneInfo = new ToneInfo();
        if (toneInfo.parse(keyAttrMap)) {
            // The type is looked up only after parse() returns true. A parsed control whose name
            // is not a group key is dropped.
            toneInfo._type = TypeEnum.fromKey(toneInfo.name());
            if (toneInfo._type != null) {
                return toneInfo;
            }
        }
        return null;
    }

    public TypeEnum type() {
        return _type;
    }
}
