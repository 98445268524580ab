// Stand-in for the IDE's viewer framework: only the exception of its unit conversions.
package com.ti.dvt.ui.units;

public class UnitConversion {
    /** A value could not be converted; value holds the raw value. */
    public static class ConversionException extends Exception {
        public final long value;

        public ConversionException(long value) {
            super("Cannot convert " + value);
            this.value = value;
        }
    }
}
