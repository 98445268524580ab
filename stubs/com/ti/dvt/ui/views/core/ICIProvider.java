// Stand-in for the IDE's viewer framework: only the exceptions of its data providers.
package com.ti.dvt.ui.views.core;

public interface ICIProvider {
    /** A provider could not refresh its data. */
    class RefreshException extends Exception {
        public RefreshException(String message) {
            super(message);
        }
    }

    /** No target is connected. */
    class DeviceConnException extends RefreshException {
        public DeviceConnException() {
            super("No target is connected");
        }
    }
}
