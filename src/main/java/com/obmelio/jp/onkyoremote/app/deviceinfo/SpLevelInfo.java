/*
 * Describes the adjustable range of one speaker level. create() has the StepRangeInfo base parse
 * the attribute map. It keeps the object only if the parse succeeds and name() equals one of the
 * TypeEnum keys. Through index() and bit(), a type can address per-speaker arrays and bitmasks.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

/**
 * Level range of one speaker, from an NRI control whose id names the level.
 */
public class SpLevelInfo extends StepRangeInfo {
    /**
     * In the order of the speaker level commands CTL SWL SW2; the key is the NRI control id.
     */
    public enum TypeEnum {
        CENTER("Center Level"),
        SUBWOOFER("Subwoofer Level"),
        SUBWOOFER2("Subwoofer2 Level");

        private final String _key;

        TypeEnum(String key) {
            _key = key;
        }

        public int index() {
            return ordinal();
        }

        public int bit() {
            // The bit comes from declaration order: CENTER 1, SUBWOOFER 2, SUBWOOFER2 4.
            // Reordering the constants changes every stored mask.
            return 1 << index();
        }

        public static TypeEnum[] all() {
            return values();
        }

        static TypeEnum fromKey(String key) {
            for (TypeEnum t : values()) {
                // The match is exact and case-sensitive, so "center level" or "Center Level "
                // gives null.
                if (t._key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private TypeEnum _type;

    private SpLevelInfo() {
    }

    /**
     * Null when the id names no speaker level or the range does not parse.
     */
    static SpLevelInfo create(HashMap<String, String> keyAttrMap) {
        SpLevelInfo spLevelInfo = new SpLevelInfo();
        if (spLevelInfo.parse(keyAttrMap)) {
            // The type is looked up only after parse() returns true. A control that parses but
            // whose name is not a level key is dropped.
            spLevelInfo._type = TypeEnum.fromKey(spLevelInfo.name());
            if (spLevelInfo._type != null) {
                return spLevelInfo;
            }
        }
        return null;
    }

    public TypeEnum type() {
        return _type;
    }
}
