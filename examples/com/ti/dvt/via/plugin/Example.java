/*
 * Main reads the image file once for the target's memory and again through a file request, so both
 * queued requests should yield the same values. It exits with status 2 on wrong arguments or an
 * unreadable file. It then builds a connected one-page target and counts progress steps through
 * the callback. On a failed run it prints the fetcher's last error message instead of values.
 */
package com.ti.dvt.via.plugin;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ui.views.IProgressFeedback;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the host's part: starts the plugin, sets up a stand-in target holding the
 * bytes of an image file at the symbol "image", and fetches the image twice,
 * from the target's memory and from the file.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: Example <ideType> <ideVersion> <imageFile> <bitsPerValue>");
            System.exit(2);
        }
        Path imageFile = Path.of(args[2]);
        if (!Files.isReadable(imageFile)) {
            System.err.println("Cannot read the image file " + args[2]);
            System.exit(2);
        }
        // Activator.getDefault() returns null until start runs, so the plugin's preferences are
        // reachable only from here on.
        new Activator().start(null);

        IDE ide = new IDE(args[0], args[1]);
        byte[] image = Files.readAllBytes(imageFile);
        // The page is 0x200 bytes longer than the image, so loading at address 0x100 leaves room;
        // a 1000-byte image gives a 1512-byte page filled at 256 to 1255.
        IDECPU cpu = new IDECPU("target", ide, false, 0x200 + image.length, "DATA");
        cpu.setSymbol("image", 0x100);
        cpu.load((short) 0, 0x100, image);
        IDEAdapterManager.setCurrentIDE(ide);
        // connect marks this target connected because the IDECPU constructor registered it with
        // ide.
        ide.connect();

        DS ds = new DS();
        ds.dev = cpu;
        int bits = Integer.parseInt(args[3]);
        Fetcher.Request memory = new Fetcher.Request("DATA", "image", bits, image.length);
        memory.reqTaskName = "memory at image";
        Fetcher.Request file = new Fetcher.Request(args[2], 0, bits, image.length);
        file.reqTaskName = "file " + args[2];
        Fetcher fetcher = new Fetcher();
        fetcher.addRequest(memory);
        fetcher.addRequest(file);
        System.out.println("work load: " + fetcher.estimateWorkLoad());

        // A one-element array lets the anonymous callback add to the count, since a captured local
        // must be effectively final.
        int[] steps = { 0 };
        boolean ok = fetcher.runRequests(ds, new IProgressFeedback() {
            public void subTask(String name) {
                System.out.println("subtask: " + name);
            }

            public boolean canContinue(int n) {
                steps[0] += n;
                return true;
            }
        });
        System.out.println("steps: " + steps[0]);
        if (!ok) {
            System.out.println(fetcher.getLastErrorMessage());
            return;
        }
        for (Fetcher.Request req : new Fetcher.Request[] { memory, file }) {
            StringBuilder line = new StringBuilder(req.reqTaskName + ":");
            // Prints at most eight values, fewer when the buffer is shorter.
            for (int i = 0; i < req.buf.getSizeInInts() && i < 8; i++)
                line.append(String.format(" 0x%X", req.buf.getInt(i)));
            System.out.println(line);
        }
    }
}
