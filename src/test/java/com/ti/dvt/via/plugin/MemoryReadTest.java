/*
 * Checks memory requests against a target whose DATA page holds IMAGE at 0x40. The tests expect
 * direct reads split by readLimit for CCStudio 4.2, and reads through a GEL_MemorySave file for
 * CCStudio 5.1 and Other 1.0. run puts a target into ds and keeps the last Fetcher for error
 * checks. assertImage compares a buffer with IMAGE read little-endian.
 */
package com.ti.dvt.via.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ui.views.IProgressFeedback;
import com.ti.dvt.ui.views.core.ICIProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryReadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] IMAGE = new byte[64];
    static final IPreferenceStore prefs;

    static {
        // 37 is odd, so i * 37 + 5 as a byte gives 64 distinct bytes, and a wrong offset or byte
        // order changes the compared values.
        for (int i = 0; i < IMAGE.length; i++)
            IMAGE[i] = (byte) (i * 37 + 5);
        // start must run first, or getDefault() returns null here.
        new Activator().start(null);
        prefs = Activator.getDefault().getPreferenceStore();
    }

    /**
     * JUnit makes a new instance per test, so ds and steps start fresh each time.
     */
    DS ds = new DS();
    Fetcher fetcher;
    int steps;

    @After
    public void resetPreferences() {
        // The store is static and shared, so a readLimit of 5 or a changed cacheDir must not leak
        // into the next test.
        for (String name : new String[] { "readLimit", "addrSize", "wordSize", "cacheDir" })
            prefs.setToDefault(name);
    }

    // a target with the image at symbol img (address 0x40) of page DATA, made current and connected
    static IDECPU target(String ideType, String ideVersion, boolean wordAddressed) {
        IDE ide = new IDE(ideType, ideVersion);
        IDECPU cpu = new IDECPU(wordAddressed ? "word-addressed" : "byte-addressed", ide, wordAddressed, 0x200,
                "PROGRAM", "DATA");
        cpu.setSymbol("img", 0x40);
        // Page 1 is DATA; load scales the address by the address unit, so on a word-addressed
        // target 0x40 starts at byte 0x80.
        cpu.load((short) 1, 0x40, IMAGE);
        IDEAdapterManager.setCurrentIDE(ide);
        ide.connect();
        return cpu;
    }

    boolean run(IDECPU cpu, Fetcher.Request req) throws Exception {
        ds.dev = cpu;
        // A new Fetcher per run, kept in the field so tests can read getLastErrorMessage
        // afterwards.
        fetcher = new Fetcher();
        fetcher.addRequest(req);
        return fetcher.runRequests(ds, new IProgressFeedback() {
            public void subTask(String name) {
            }

            public boolean canContinue(int n) {
                steps += n;
                return true;
            }
        });
    }

    static void assertImage(int bits, Fetcher.ImageBuffer buf) {
        ByteBuffer image = ByteBuffer.wrap(IMAGE).order(ByteOrder.LITTLE_ENDIAN);
        // 64 bytes give 16 values of 32 bits or 32 values of 16 bits.
        assertEquals(IMAGE.length / (bits / 8), buf.getSizeInInts());
        // 16-bit values are masked to unsigned, as the target reads them.
        for (int i = 0; i < buf.getSizeInInts(); i++)
            assertEquals("value " + i, bits == 16 ? image.getShort(i * 2) & 0xFFFF : image.getInt(i * 4), buf.getInt(i));
    }

    @Test
    public void directReadInChunks() throws Exception {
        prefs.setValue("readLimit", 5);
        Fetcher.Request req = new Fetcher.Request("DATA", "img", 32, IMAGE.length);
        assertTrue(run(target("CCStudio", "4.2", false), req));
        assertImage(32, req.buf);
        assertEquals(4, steps); // 16 values: 5 + 5 + 5 + 1
        // The estimate must equal the steps actually reported.
        assertEquals(steps, fetcher.estimateWorkLoad());

        // 16-bit values on a word-addressed target take one address each
        req = new Fetcher.Request("DATA", "0x40", 16, IMAGE.length);
        // Each 16-bit value takes one address, so reading starts at byte 0x40 * 2, where load
        // placed the image.
        assertTrue(run(target("CCStudio", "4.2", true), req));
        assertImage(16, req.buf);

        // runRequests takes no progress too
        fetcher = new Fetcher();
        fetcher.addRequest(req = new Fetcher.Request("DATA", "0x40", 16, IMAGE.length));
        assertTrue(fetcher.runRequests(ds, null));
        assertImage(16, req.buf);
    }

    @Test
    public void readViaFile() throws Exception {
        // The temporary file lands in the test folder, so the emptiness check after the run shows
        // it was removed.
        prefs.setValue("cacheDir", tmp.getRoot().getPath());
        Fetcher.Request req = new Fetcher.Request("DATA", "img", 16, IMAGE.length);
        assertTrue(run(target("CCStudio", "5.1", false), req));
        assertImage(16, req.buf);
        assertEquals(0, tmp.getRoot().list().length); // the temp file is gone
    }

    @Test
    public void failedReads() throws Exception {
        IDECPU direct = target("CCStudio", "4.2", false);
        assertFalse(run(direct, new Fetcher.Request("DATA", "nosuch", 32, 8)));
        assertEquals("Error: Cannot evaluate address or symbol 'nosuch'", fetcher.getLastErrorMessage());
        // 0x1F0 plus 64 bytes runs past the 0x200-byte page, so the target's read fails.
        assertFalse(run(direct, new Fetcher.Request("DATA", "0x1F0", 32, 64))); // past the page's end

        IDECPU viaFile = target("Other", "1.0", false);
        // An empty address, a zero length and an out-of-page range each fail the memory save; only
        // the last message is checked.
        assertFalse(run(viaFile, new Fetcher.Request("DATA", "", 32, 8)));
        assertFalse(run(viaFile, new Fetcher.Request("DATA", "img", 32, 0)));
        assertFalse(run(viaFile, new Fetcher.Request("DATA", "0x1F0", 32, 64)));
        assertEquals("GEL_MemorySave failed: Cannot evaluate expression", fetcher.getLastErrorMessage());

        IDECPU unconnected = new IDECPU("unconnected", new IDE("CCStudio", "4.2"), false, 16, "DATA");
        // connect is never called for this target, so the run throws DeviceConnException instead
        // of returning false.
        assertThrows(ICIProvider.DeviceConnException.class, () -> run(unconnected, new Fetcher.Request("DATA", "0", 8, 4)));
        fetcher.clearRequests(); // the failed run leaves the queue usable
        assertTrue(fetcher.requests.isEmpty());
    }

    @Test
    public void targetCharacteristics() {
        ds.dev = target("CCStudio", "4.2", false);
        // A byte-addressed target reports 32-bit words, hence 4 bytes; addresses evaluate from a
        // symbol, a decimal or a 0x literal.
        assertEquals(1, ds.getAddrSize());
        assertEquals(4, ds.getWordSize((short) 1));
        assertEquals(0x40, ds.evalAddr("img"));
        assertEquals(0x40, ds.evalAddr("64"));
        assertEquals(0x40, ds.evalAddr("0x40"));
        assertThrows(IllegalArgumentException.class, () -> ds.evalAddr("nosuch"));
        assertEquals(1, ds.getMemoryPageIndex("DATA"));
        // An unknown page name gives index 0, not an error.
        assertEquals(0, ds.getMemoryPageIndex("nosuch"));

        ds.dev = target("CCStudio", "4.2", true); // has XAR0
        assertEquals(2, ds.getAddrSize());
        assertEquals(2, ds.getWordSize((short) 1));

        // Non-zero preferences take precedence over what the target reports.
        prefs.setValue("addrSize", 4);
        prefs.setValue("wordSize", 8);
        assertEquals(4, ds.getAddrSize());
        assertEquals(8, ds.getWordSize((short) 1));
    }

    @Test
    public void debugMode() throws Exception {
        // no target: the dummy pattern
        ds.debug = true;
        int[] buf = new int[8];
        // ds.dev is unset, yet the 16-bit read returns 0 and fills a fixed pattern.
        assertEquals(0, ds.readMemory(BigInteger.ZERO, (short) 0, 1, buf));
        assertArrayEquals(new int[] { 0x3F3F, 0x3F3F, 0x7E7E, 0x7E7E, 0xBDBD, 0xBDBD, 0xFCFC, 0xFCFC }, buf);

        // a file:// address reads that file, and the first values are printed in hex
        File image = tmp.newFile();
        Files.write(image.toPath(), IMAGE);
        Fetcher.Request req = new Fetcher.Request("DATA", "file://" + image.getPath(), 16, IMAGE.length);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertTrue(run(target("Other", "1.0", false), req));
        } finally {
            // Restores System.out even if the run throws, so later output still reaches the
            // console.
            System.setOut(out);
        }
        assertImage(16, req.buf);
        // The value at index 15, as eight hex digits after 0X and a space, must appear in the
        // printed text.
        assertTrue(printed.toString(), printed.toString().contains(String.format("0X%08X ", req.buf.getInt(15))));
    }
}
