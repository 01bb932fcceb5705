/*
 * Base for status holders that compare and join the strings a device reports; the protected
 * constructor means only subclasses or same-package code create instances.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

public class AvInfo {
    protected AvInfo() {
    }

    protected boolean isEqualString(String s1, String s2) {
        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        }
        else if (s1 == null && s2 == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Joins two parts with one space and skips a null or empty part; if both are missing the
     * result is an empty string, never null.
     */
    protected String concatString(String s1, String s2) {
        final boolean isValidS1 = (s1 != null && s1.length() > 0);
        final boolean isValidS2 = (s2 != null && s2.length() > 0);
        if (isValidS1 && isValidS2) {
            return String.format("%s %s", s1, s2);
        } else if (isValidS1) {
            return s1;
        } else if (isValidS2) {
            return s2;
        } else {
            return "";
        }
    }
}
