// Stand-in for the IDE's adapter to one debug target (an emulator or simulator): a plain target
// whose memory pages are little-endian byte arrays in this process, with a symbol table.
package com.ti.dvt.ideadapter;

import com.ti.dvt.ui.internal.FmtUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class IDECPU {
    private final String name;
    private final IDE ide;
    private final int addrUnit; // bytes per address: 1, or 2 on a 16-bit word-addressed target
    private final String[] pages;
    private final byte[][] memory;
    private final Map<String, Long> symbols = new HashMap<>();
    boolean connected;

    /** A target of the IDE with pages of pageBytes bytes each. */
    public IDECPU(String name, IDE ide, boolean wordAddressed, int pageBytes, String... pages) {
        this.name = name;
        this.ide = ide;
        this.addrUnit = wordAddressed ? 2 : 1;
        this.pages = pages;
        memory = new byte[pages.length][pageBytes];
        ide.target = this;
        if (wordAddressed)
            symbols.put("XAR0", 0L);
    }

    public String toString() {
        return name;
    }

    public boolean isTargetConnected() {
        return connected;
    }

    public IDE getIDE() {
        return ide;
    }

    public String[] getMemoryPages() {
        return pages.clone();
    }

    public int getWordSizeInBits(short page) {
        return addrUnit == 2 ? 16 : 32;
    }

    public void setSymbol(String symbol, long value) {
        symbols.put(symbol, value);
    }

    /** Copies bytes into a page's memory from an address on. */
    public void load(short page, long address, byte[] bytes) {
        System.arraycopy(bytes, 0, memory[page], (int) (address * addrUnit), bytes.length);
    }

    public int evaluate(String expr, long[] result, StringBuffer symbol) {
        if (expr.startsWith("GEL_MemorySave(") && expr.endsWith(")"))
            return memorySave(expr.substring(15, expr.length() - 1));
        Long v = value(expr);
        if (v == null)
            return 1;
        result[0] = v;
        return 0;
    }

    public int evaluate(String expr, long[] result, StringBuffer symbol, int scope) {
        return evaluate(expr, result, symbol);
    }

    public int evaluate2(String expr, BigInteger[] result, StringBuffer symbol) {
        long[] v = new long[1];
        int rc = evaluate(expr, v, symbol);
        if (rc == 0)
            result[0] = BigInteger.valueOf(v[0]);
        return rc;
    }

    /** rwType 0, 1, 2: buf.length values of 8, 16 or 32 bits from addr on; non-zero outside the page. */
    public int readMemory(BigInteger addr, short page, int rwType, int[] buf) {
        int valueBytes = 1 << rwType;
        int stride = Math.max(valueBytes, addrUnit); // a value takes max(1, valueBytes / addrUnit) addresses
        long start = addr.longValue() * addrUnit;
        if (rwType < 0 || rwType > 2 || !inPage(page, start, (long) buf.length * stride))
            return 1;
        ByteBuffer mem = ByteBuffer.wrap(memory[page]).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < buf.length; i++) {
            int at = (int) start + i * stride;
            buf[i] = rwType == 0 ? mem.get(at) & 0xFF : rwType == 1 ? mem.getShort(at) & 0xFFFF : mem.getInt(at);
        }
        return 0;
    }

    // GEL_MemorySave(address, page, length in words, "file", 5, 0): the words as raw bytes to the file
    private int memorySave(String args) {
        int open = args.indexOf('"');
        int close = args.lastIndexOf('"');
        String[] a = args.substring(0, Math.max(open, 0)).split(",");
        if (close <= open || a.length != 3)
            return 1;
        Long address = value(a[0]), page = value(a[1]), words = value(a[2]);
        if (address == null || page == null || words == null)
            return 1;
        long start = address * addrUnit;
        long length = words * getWordSizeInBits(page.shortValue()) / 8;
        if (!inPage(page, start, length))
            return 1;
        String file = args.substring(open + 1, close).replace("\\\\", "\\");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(memory[page.intValue()], (int) start, (int) length);
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    private boolean inPage(long page, long start, long length) {
        return page >= 0 && page < memory.length && start >= 0 && length >= 0
                && start + length <= memory[(int) page].length;
    }

    // an integer literal or a symbol's value; null if neither
    private Long value(String expr) {
        try {
            return FmtUtil.parseLong(expr.trim());
        } catch (NumberFormatException e) {
            return symbols.get(expr.trim());
        }
    }
}
