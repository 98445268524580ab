/*
 * Wraps a connection to a target core or simulator so callers can connect it, learn address and
 * word sizes, resolve memory page names, evaluate addresses and expressions, and read memory.
 * Sizes come first from plugin preferences, then from the device, then from a probe whose result
 * is cached per device name. When no device is set and the DS.debug system property is true, fixed
 * sizes and a synthetic fill pattern are returned. Evaluation methods try plain number parsing
 * before asking the device, and report failure by throwing IllegalArgumentException.
 */
package com.ti.dvt.via.plugin;

import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ui.internal.FmtUtil;

import java.math.BigInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
* Data source, includes connection to emulator or simulator and memory
* evaluation helper functions.
*/
public class DS {
    /**
     * Boolean.valueOf returns the shared Boolean.TRUE instance, so this reference comparison holds
     * exactly when the property parses as true, ignoring case.
     */
    boolean debug = Boolean.valueOf(System.getProperty("DS.debug"))==Boolean.TRUE;
    IDECPU dev; // the core or simulator
    String devName;
    int guessAddrSize = 0; // in bytes
    int guessWordSize = 0; // in bytes
    String[] memPages = null;

    /**
     * The connect call runs on the UI thread through syncExec, which blocks until it returns.
     * Exceptions from the workbench or from connect are swallowed, so the final isTargetConnected
     * check is the only failure signal.
     */
    boolean connectDevice() {
        if (dev == null)
            return false;

        if (dev.isTargetConnected())
            return true;

        try {
            Display display = PlatformUI.getWorkbench().getDisplay();
            if (display != null)
                display.syncExec(new Runnable() {
                    public void run() {
                        dev.getIDE().connect();
                    }
                });
        } catch (Exception e) {
        }

        return dev.isTargetConnected();
    }

    int getAddrSize() {
        // A nonzero preference wins; zero means unset and falls back to the probe guess, then to 1
        // in debug mode only. With no device and no debug, 0 is returned.
        int size = Activator.getDefault().getPreferenceStore().getInt("addrSize");
        if (size == 0 && guessDevCharacteristics())
            return guessAddrSize;
        if (size == 0 && debug)
            return 1;
        return size;
    }

    int getWordSize(short page) {
        // Fallback order is the preference, then the device's page word size in bits divided by 8
        // (16 bits gives 2), then the probe guess, then 4 in debug. A device exception drops
        // through to the guess.
        int size = Activator.getDefault().getPreferenceStore().getInt("wordSize");
        if (size == 0 && dev != null) {
            try {
                return dev.getWordSizeInBits(page) / 8;
            } catch (Exception e) {
            }
        }
        if (size == 0 && guessDevCharacteristics())
            return guessWordSize;
        if (size == 0 && debug)
            return 4;
        return size;
    }

    String[] getMemoryPages() {
        if (dev != null) {
            try {
                return dev.getMemoryPages();
            } catch (Exception e) {
            }
        }
        return null;
    }
    
    // Search requested page name in list of memory pages as an index
    // For page names that fail to appear in the list, default to first page
    short getMemoryPageIndex(String page) {
        // A null or empty name, an unknown name and a missing page list all map to index 0. With
        // duplicate names the first match wins.
        if (page == null ||  page.length() == 0)
            return 0;
        String[] pages = getMemoryPages();
        if (pages != null) {
            for (int i = 0; i < pages.length; i++)
                if (page.equals(pages[i]))
                    return (short)i;
        } 
        
        return 0; // else default to 1st page
    }

    // If parent device has changed again, try to update its characteristics;
    // if it can be done, return true
    boolean guessDevCharacteristics() {
        // dev.toString() is the cache key: a matching name returns true without probing, keeping
        // the earlier guesses. devName is stored before the probe runs.
        if (dev == null)
            return false;

        if (devName != null && devName.equals(dev.toString()))
            return true;

        devName = dev.toString();

        // probe for a XAR0 register to guess the device's address and word sizes
        long[] nResult = new long[1];
        StringBuffer symbol = new StringBuffer();
        int rc = dev.evaluate("XAR0", nResult, symbol);
        // A zero return means XAR0 evaluated, giving 2-byte addresses and words. Any other code
        // gives 1-byte addresses and 4-byte words.
        if (rc == 0) {
            guessAddrSize = 2;
            guessWordSize = 2;
        } else {
            guessAddrSize = 1;
            guessWordSize = 4;
        }
        return true;
    }

    //----------------------------------------------------------------
    // Evaluate the expression and return an integer; if cannot then
    // throw IllegalArgumentException
    //----------------------------------------------------------------
    long evalAddr(String address) throws IllegalArgumentException {
        long v = 0;
        boolean succeed = true;

        // Text the parser accepts is used directly. Only when parsing throws is the device asked
        // to evaluate it, for example as a symbol. Without a device, unparsable text ends in the
        // exception.
        try {
            // integer?
            v = FmtUtil.parseLong(address);
        } catch (Exception e) {
            succeed = false;
        }

        if (!succeed && dev != null) {
            try {
                // expression?
                long[] result = new long[1];
                StringBuffer symbol = new StringBuffer();
                // A zero return code means success, with the value written into result[0]. The
                // symbol buffer is filled but not read.
                succeed = dev.evaluate(address, result, symbol) == 0;
                if (succeed)
                    v = result[0];
            } catch (Exception e) {
                succeed = false;
            }
        }

        if (!succeed)
            throw new IllegalArgumentException("Cannot evaluate address or symbol '" + address + "'");

        return v;
    }

    //----------------------------------------------------------------
    // Evaluate the expression and return an arbitrary precision int; if cannot
    // then throw IllegalArgumentException
    //----------------------------------------------------------------
    BigInteger evalAddr2(String address) throws IllegalArgumentException {
        BigInteger v = null;
        // new BigInteger accepts only decimal digits with an optional sign, so text like 0x100
        // goes to evaluate2. A successful call that leaves result[0] null also ends in the
        // exception.
        try {
            // integer?
            v = new BigInteger(address);
        } catch (Exception e) {
            v = null;
        }

        if (v == null && dev != null) {
            try {
                // expression?
                BigInteger[] result = new BigInteger[1];
                StringBuffer symbol = new StringBuffer();
                boolean succeed = dev.evaluate2(address, result, symbol) == 0;
                if (succeed)
                    v = result[0];
            } catch (Exception e) {
                v = null;
            }
        }

        if (v == null)
            throw new IllegalArgumentException("Cannot evaluate address or symbol '" + address + "'");

        return v;
    }

    /**
     * Without a device it returns true only in debug mode. With a device it never returns false: a
     * nonzero code or an exception becomes IllegalArgumentException.
     */
    boolean evalExpr(String expr) throws IllegalArgumentException {
        if (dev == null) {
            if (debug)
                return true;
            return false;
        }

        boolean succeed = false;
        try {
            // expression?
            long[] result = new long[1];
            StringBuffer symbol = new StringBuffer();

            // evaluate expression contents
            succeed = dev.evaluate(expr, result, symbol, -1) == 0;
        } catch (Exception e) {
            succeed = false;
        }

        if (!succeed)
            throw new IllegalArgumentException("Cannot evaluate expression");

        return succeed;
    }

    int readMemory(BigInteger xAddress, short page, int rwType, int[] nBuffer) {
        if (dev != null) {
            return dev.readMemory(xAddress, page, rwType, nBuffer);
        }

        // The debug fill splits the buffer into quarters valued 63, 126, 189 and 252. For 8
        // elements it gives 63,63,126,126,189,189,252,252, with the low byte repeated per element
        // for rwType 1 and 2, so 63 becomes 0x3F3F. Each element also runs an empty 100000-step
        // loop.
        if (debug) {
            int j = nBuffer.length / 4;
            int v = 63;
            for (int i = 0; i < nBuffer.length; i++) {
                if (i >= j) {
                    if (i == j) {
                        j += nBuffer.length / 4;
                        v += 63;
                    }
                }
                for (int d = 0; d < 100000; d++) {
                }
                if (rwType == 0) {
                    nBuffer[i] = (v & 0xFF);
                } else if (rwType == 1) {
                    nBuffer[i] = (v & 0xFF) << 8 | v & 0xFF;
                } else if (rwType == 2) {
                    nBuffer[i] = (v & 0xFF) << 16 | (v & 0xFF) << 8 | v & 0xFF;
                } else {
                    nBuffer[i] = 0;
                }
            }
            return 0;
        }

        return -1;
    }
}
