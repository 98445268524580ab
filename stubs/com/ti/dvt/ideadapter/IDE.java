// Stand-in for the IDE's debugger adapter: its type and version, given by whoever creates it,
// and the target that connect() connects.
package com.ti.dvt.ideadapter;

public class IDE {
    private final String type;
    private final String version;
    IDECPU target;

    public IDE(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public String getIDEType() {
        return type;
    }

    public String getIDEVersion() {
        return version;
    }

    public void connect() {
        if (target != null)
            target.connected = true;
    }
}
