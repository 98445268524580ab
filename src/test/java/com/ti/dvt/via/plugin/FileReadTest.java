/*
 * Checks file requests run through a Fetcher with neither a DS nor progress. Values are taken
 * little-endian after a skipped header. A missing or too short file makes runRequests return false
 * with a matching message. A failing request keeps the later ones from running.
 */
package com.ti.dvt.via.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startPlugin() {
        // Activator.getDefault() stays null until start runs; one start serves the whole class.
        new Activator().start(null);
    }

    private String file(byte... bytes) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    private static Fetcher fetcher(Fetcher.Request... reqs) {
        Fetcher fetcher = new Fetcher();
        // The requests go in as one list through the list form of addRequest.
        fetcher.addRequest(new ArrayList<>(List.of(reqs)));
        return fetcher;
    }

    @Test
    public void readsValuesAfterHeader() throws Exception {
        // a 3-byte header, then three 16-bit values
        Fetcher.Request req = new Fetcher.Request(file(new byte[] { 9, 9, 9, 0x34, 0x12, (byte) 0xFF, (byte) 0x80, 1, 0 }),
                3, 16, 6);
        // Skipping 3 bytes leaves 34 12, FF 80 and 01 00, which read as unsigned little-endian
        // 16-bit values give 0x1234, 0x80FF and 1.
        assertTrue(fetcher(req).runRequests(null, null));
        assertEquals(0x1234, req.buf.getInt(0));
        assertEquals(0x80FF, req.buf.getInt(1));
        assertEquals(1, req.buf.getInt(2));
    }

    @Test
    public void missingOrShortFileFails() throws Exception {
        String missing = new File(tmp.getRoot(), "none.raw").getPath();
        Fetcher fetcher = fetcher(new Fetcher.Request(missing, 0, 8, 4));
        assertFalse(fetcher.runRequests(null, null));
        assertEquals("File not found: " + missing, fetcher.getLastErrorMessage());

        String shortFile = file(new byte[] { 1, 2, 3 });
        // Three bytes cannot fill four 8-bit values, so this run fails on the short read rather
        // than on opening.
        fetcher = fetcher(new Fetcher.Request(shortFile, 0, 8, 4));
        assertFalse(fetcher.runRequests(null, null));
        assertEquals("Insufficient data in file: " + shortFile, fetcher.getLastErrorMessage());
    }

    @Test
    public void runStopsAtFirstFailingRequest() throws Exception {
        Fetcher.Request second = new Fetcher.Request(file(new byte[] { 1, 2 }), 0, 8, 2);
        Fetcher fetcher = fetcher(new Fetcher.Request(new File(tmp.getRoot(), "none.raw").getPath(), 0, 8, 2), second);
        assertFalse(fetcher.runRequests(null, null));
        // The second request's buffer stays null, so it never ran.
        assertNull(second.buf);
    }
}
