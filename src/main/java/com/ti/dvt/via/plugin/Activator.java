package com.ti.dvt.via.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plugin's bundle activator. It holds the shared instance and the plugin's
 * preferences, with their defaults.
 */
public class Activator implements BundleActivator {
    private static Activator plugin;

    private final PreferenceStore store = new PreferenceStore();

    public Activator() {
        // values per read call; addrSize and wordSize stay 0 (unset), so DS asks the target
        store.setDefault("readLimit", 1024);
        store.setDefault("cacheDir", System.getProperty("java.io.tmpdir"));
    }

    public void start(BundleContext context) {
        plugin = this;
    }

    public void stop(BundleContext context) {
        plugin = null;
    }

    public static Activator getDefault() {
        return plugin;
    }

    public IPreferenceStore getPreferenceStore() {
        return store;
    }
}
