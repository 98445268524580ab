// Stand-in for the IDE's viewer framework: parsing and formatting of values.
package com.ti.dvt.ui.internal;

import com.ti.dvt.ui.units.UnitConversion;

import java.util.IllegalFormatException;

public class FmtUtil {
    /** Format-type tag: a format is this tag, a space and a printf pattern. */
    public static final String HEX = "hex";

    /** A decimal or 0x-hex integer; NumberFormatException for anything else. */
    public static long parseLong(String s) {
        if (s.startsWith("0x") || s.startsWith("0X"))
            return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }

    public static String format(int value, String fmt) throws UnitConversion.ConversionException {
        int space = fmt.indexOf(' ');
        if (space < 0 || !HEX.equals(fmt.substring(0, space)))
            throw new UnitConversion.ConversionException(value);
        try {
            return String.format(fmt.substring(space + 1), value);
        } catch (IllegalFormatException e) {
            throw new UnitConversion.ConversionException(value);
        }
    }
}
