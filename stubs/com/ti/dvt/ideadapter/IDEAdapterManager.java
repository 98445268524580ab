// Stand-in for the IDE's adapter registry: the IDE that the host made current.
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {
    private static IDE current;

    public static IDE getCurrentIDE() {
        return current;
    }

    public static void setCurrentIDE(IDE ide) {
        current = ide;
    }
}
