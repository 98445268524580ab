package com.ti.dvt.via.plugin;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ui.internal.FmtUtil;
import com.ti.dvt.ui.units.UnitConversion;
import com.ti.dvt.ui.views.IProgressFeedback;
import com.ti.dvt.ui.views.core.ICIProvider;
import com.ti.dvt.ui.views.core.IImageBuffer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Image fetcher. This class includes tools to queue requests to fetch data from
 * memory or file and to fill in user buffers with the data. Also includes the
 * classes ImageBuffer that implements IImageBuffer interface, which is the
 * buffer exposed to the viewer, and Request that includes the information for
 * each fetch request.
 * 
 * Design: the client can queue a series of fetch requests using addRequest()
 * and run them with runRequests(). It can then re-use the class to add and run
 * another series of requests with clearRequests() and repeating previous steps.
 * 
 * Access to device is implemented through DS helper class; this allows to
 * easily replace the device with a test dummy.
 * 
 * There is a limit to how many values are read with one read call (the
 * readLimit preference). Fetcher implements methods to read more than the
 * read limit.
 */
public class Fetcher {
    //----------------------------------------------------------------
    // fetch queue and lock
    //----------------------------------------------------------------
    ArrayList<Request> requests;
    /**
     * True while runRequests runs; addRequest and clearRequests do nothing while it is set.
     */
    boolean locked = false;

    //----------------------------------------------------------------
    // image buffer implementation
    //----------------------------------------------------------------
    public static class ImageBuffer implements IImageBuffer {
        private ByteBuffer buffer;

        public ImageBuffer(int sizeInBytes) {
            // A direct buffer in little-endian order. Accessor indexes count 32-bit ints, so int
            // index 3 is byte offset 12.
            buffer = ByteBuffer.allocateDirect(sizeInBytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        public int getInt(int index) {
            return buffer.getInt(index * 4);
        }

        public void putInt(int index, int value) {
            buffer.putInt(index * 4, value);
        }

        public int getSizeInInts() {
            // Capacity is in bytes, so any trailing bytes short of a full int are not counted.
            return buffer.capacity() / 4;
        }
    }

    //----------------------------------------------------------------
    // request class; store one fetch request; use either file or page/addr
    //----------------------------------------------------------------
    public static class Request {
        // file info
        String filename = null;
        int skipImageBytes;

        // page/addr info
        String page, address;

        // data size info
        int rwAsBits;
        int requestBytes;

        // imbuf to fill
        ImageBuffer buf;
        int bufSize;

        // reporting
        String reqTaskName;

        public Request(String pg, String addr, int rwBits, int reqBytes) {
            page = pg;
            address = addr;
            rwAsBits = rwBits;
            requestBytes = reqBytes;
            // bufSize counts 32-bit slots, one per read-as unit, not bytes.
            bufSize = Fetcher.bufferSize(requestBytes, rwAsBits);
        }

        public Request(String filename, int skipImageBytes, int rwBits, int reqBytes) {
            this.filename = filename;
            this.skipImageBytes = skipImageBytes;
            rwAsBits = rwBits;
            requestBytes = reqBytes;
            bufSize = Fetcher.bufferSize(requestBytes, rwAsBits);
        }

        boolean createBuffer() {
            try {
                // Catching Throwable turns an OutOfMemoryError from a large image into a false
                // return.
                buf = new ImageBuffer(bufSize * 4);
                return true;
            } catch (Throwable e) {
            }
            return false;
        }
    }

    //----------------------------------------------------------------
    // add a single request to the queue
    //----------------------------------------------------------------
    public void addRequest(Request req) {
        if (locked)
            return;

        if (null == req)
            return;

        if (requests == null)
            requests = new ArrayList<Request>();

        requests.add(req);
    }

    //----------------------------------------------------------------
    // add a list of requests to the queue
    //----------------------------------------------------------------
    public void addRequest(ArrayList<Request> reqs) {
        if (locked)
            return;

        if (null == reqs)
            return;

        if (reqs.size() == 0)
            return;

        if (requests == null)
            requests = new ArrayList<Request>();

        requests.addAll(reqs);
    }

    //----------------------------------------------------------------
    // clear the queue
    //----------------------------------------------------------------
    public void clearRequests() {
        if (locked)
            return;

        if (requests != null)
            requests.clear();
    }

    //----------------------------------------------------------------
    // estimate how many progress steps will need for the queued requests
    //----------------------------------------------------------------
    public int estimateWorkLoad() {
        if (requests == null)
            return 0;

        int load = 0;
        int readLimit = getReadLimit();
        for (int i = 0; i < requests.size(); i++) {
            Request req = requests.get(i);
            if (req == null)
                continue;
            // File reads take one step per 1,048,576 buffer ints, plus one: a bufSize of 1,500,000
            // gives (1,500,000 + 1,048,576) / 1,048,576 = 2. Direct reads take one step per
            // read-limit chunk, matching fetchMemory.
            if (readMemViaFile(req))
                load += (req.bufSize + fileChunk) / fileChunk;
            else
                load += bufferCount(req.bufSize, readLimit);
        }
        return load;
    }

    //----------------------------------------------------------------
    // run all queued requests
    //----------------------------------------------------------------
    public boolean runRequests(DS ds, IProgressFeedback progress) throws ICIProvider.RefreshException {
        if (requests == null)
            return false;

        locked = true;

        boolean succeed = true;
        for (int i = 0; i < requests.size(); i++) {
            Request req = requests.get(i);
            if (req == null)
                continue;

            if (progress != null && req.reqTaskName != null)
                progress.subTask(req.reqTaskName);

            // The buffer is created before the source is chosen, so a failed allocation ends the
            // whole run with the memory message.
            if (!req.createBuffer()) {
                lastErrorMessage = "Error: Insufficient memory for displaying the image. "
                        + "Try setting -Xmx in <installDir>\\ccsv4\\eclipse\\eclipse.ini to a larger value, e.g. -Xmx=1024M.";
                locked = false;
                return false;
            }

            if (req.filename != null)
                succeed = fetchFromFile(req.filename, req.skipImageBytes, req.rwAsBits, req.buf, req.requestBytes,
                        progress);
            else {
                // A device connection is required only for memory requests; file requests run
                // without one.
                if (ds == null || ds.connectDevice() == false) {
                    locked = false;
                    throw new ICIProvider.DeviceConnException();
                }

                if (readMemViaFile(req))
                    succeed = fetchMemoryViaFile(ds, req.address, req.page, req.rwAsBits, req.buf, req.requestBytes,
                            progress);
                else
                    succeed = fetchMemory(ds, req.address, req.page, req.rwAsBits, req.buf, progress);
            }
            // The run stops at the first failing request, and later requests are not run.
            if (!succeed)
                break;
        }

        locked = false;

        return succeed;
    }

    //---------------------------------------------------------------------
    // read memory directly on CCStudio 4.x, via a file otherwise
    //---------------------------------------------------------------------
    boolean readMemViaFile(Request req) {
        // return true if other IDE or other version
        IDE ide = IDEAdapterManager.getCurrentIDE();
        // The request is not consulted; the choice depends only on the current IDE. Only CCStudio
        // 4.x reads directly; everything else saves memory to a file first.
        if (ide.getIDEType().startsWith("CCStudio") && ide.getIDEVersion().startsWith("4."))
            return false;
        else
            return true;
    }

    final int fileChunk = 1024 * 1024;

    //----------------------------------------------------------------
    // if returns false, lastErrorMessage has the error
    //----------------------------------------------------------------
    String lastErrorMessage = "An error occurred.";

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    //----------------------------------------------------------------
    // Read limit
    //----------------------------------------------------------------
    static int getReadLimit() {
        return Activator.getDefault().getPreferenceStore().getInt("readLimit");
    }

    //----------------------------------------------------------------
    // Calculates buffer size needed to store the data in bytes
    // Buffer is an array of 32-bit values
    //----------------------------------------------------------------
    static int bufferSize(int bytes, int rwAsBits) {
        // Ceiling division into read-as units: 10 bytes at 16 bits gives 5, and at 32 bits gives
        // 3. An rwAsBits under 8 makes the divisor 0 and throws ArithmeticException.
        return bytes / (rwAsBits / 8) + (bytes % (rwAsBits / 8) == 0 ? 0 : 1);
    }

    //----------------------------------------------------------------
    // Calculates memory loads, given a read limit, and the number of bytes needed
    // to store the requested data
    //----------------------------------------------------------------
    static int bufferCount(int bufsz, int readLimit) {
        // Ceiling division: 2500 ints with a limit of 1000 gives 3 reads. A read limit of 0 throws
        // ArithmeticException.
        return bufsz / readLimit + (bufsz % readLimit == 0 ? 0 : 1);
    }

    //----------------------------------------------------------------
    // Calculates the number of words needed to hold the given number of bytes
    //----------------------------------------------------------------
    static int wordCount(int bytes, int wordInBytes) {
        if (wordInBytes == 0)
            return 0;
        // Ceiling division: 10 bytes in 4-byte words gives 3.
        return bytes / wordInBytes + (bytes % wordInBytes == 0 ? 0 : 1);
    }

    //----------------------------------------------------------------
    // convert bits/pixel to a read-as type param
    //----------------------------------------------------------------
    static int rwType(int rwAsBits) throws IllegalArgumentException {
        // Codes 0, 1 and 2 are the read-as types passed to DS.readMemory.
        if (rwAsBits == 8)
            return 0;
        else if (rwAsBits == 16)
            return 1;
        else if (rwAsBits == 32)
            return 2;
        else
            throw new IllegalArgumentException("Read as type not supported");
    }

    //----------------------------------------------------------------
    // read mem in chunks of at most the read limit
    //----------------------------------------------------------------
    boolean fetchMemory(DS ds, String address, String page, int readAsBits, ImageBuffer buffer,
            IProgressFeedback progress) {
        boolean succeed = true;
        int bufferSize = buffer.getSizeInInts();
        int readLimit = getReadLimit();
        int addrSize = ds.getAddrSize();
        // adjust addrMultiple by how many read-as adressable units are packed into
        // single addr size units
        int addrMultiple = readAsBits / 8;
        if (addrMultiple >= addrSize)
            addrMultiple = addrMultiple / addrSize; // e.g. addrSize is 2 bytes, we read 4 bytes at a time

        int bufCount = bufferCount(bufferSize, readLimit);
        int bufPos = 0;
        int[] sbuf = null;
        BigInteger addr = null;

        try {
            addr = ds.evalAddr2(address);
        } catch (Exception e) {
            lastErrorMessage = "Error: " + e.getMessage();
            return false;
        }
        
        short pageIndex = ds.getMemoryPageIndex(page); 

        // Each chunk uses one progress step, if there is a progress. If progress stops the loop
        // early, succeed stays true and the buffer is only partly filled.
        for (int i = 0; i < bufCount && (progress == null || progress.canContinue(1)); i++) {
            // The last chunk takes the remainder: 2500 ints with a limit of 1000 are read as 1000,
            // 1000, 500.
            int sz = (i == bufCount - 1) ? ((bufferSize % readLimit == 0) ? readLimit : bufferSize % readLimit)
                    : readLimit;

            // The array is reallocated only when the chunk size changes, which can happen only at
            // the last chunk.
            if (sbuf == null || sbuf.length != sz) {
                sbuf = new int[sz];
            }

            try {
                // A nonzero return code or any exception, including rwType rejecting the width,
                // ends the read with false.
                int rc = ds.readMemory(addr, pageIndex, rwType(readAsBits), sbuf);
                if (rc == 0) {
                    for (int k = 0; k < sbuf.length; k++)
                        buffer.putInt(bufPos + k, sbuf[k]);
                    bufPos += sbuf.length;
                    addr = addr.add(BigInteger.valueOf(sbuf.length * addrMultiple));
                } else {
                    succeed = false;
                    break;
                }
            } catch (Exception e) {
                succeed = false;
                break;
            }
        }
        return succeed;
    }

    //----------------------------------------------------------------
    // read file
    //----------------------------------------------------------------
    boolean fetchFromFile(String filename, int skipImageBytes, int readAsBits, ImageBuffer buffer, int reqBytes,
            IProgressFeedback progress) {
        FileReader f = new FileReader();
        f.setProcessChunk(fileChunk);
        int read = f.read(filename, skipImageBytes, readAsBits, buffer, progress);
        if (read == -1) {
            lastErrorMessage = "File not found: " + filename;
            return false;
        }
        // The file must supply exactly one value per buffer slot, so a short file fails.
        if (buffer.getSizeInInts() != read) {
            lastErrorMessage = "Insufficient data in file: " + filename;
            return false;
        }

        return true;
    }

    //----------------------------------------------------------------
    // read memory via file to bypass read limit
    //----------------------------------------------------------------
    boolean fetchMemoryViaFile(DS ds, String address, String page, int readAsBits, ImageBuffer buffer, int reqBytes,
            IProgressFeedback progress) {
        boolean succeed = true;
        File file = null;
        try {
            String path = Activator.getDefault().getPreferenceStore().getString("cacheDir");
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            if (ds.debug && address.startsWith("file://")) {
                path = address.substring(7);
            } else {
                file = File.createTempFile("via", ".out", dir);
                path = file.getAbsolutePath();
                succeed = writeFile(ds, address, ds.getMemoryPageIndex(page), reqBytes, path);
            }

            if (succeed) {
                FileReader f = new FileReader();
                f.setProcessChunk(fileChunk);
                int read = f.read(path, 0, readAsBits, buffer, progress);
                if (buffer.getSizeInInts() != read)
                    succeed = false;
                printout(ds, buffer, 16, 0, "");
            }
        } catch (IOException ex) {
            lastErrorMessage = "Error: " + ex.getMessage();
            succeed = false;
        } finally {
            if (file != null) {
                file.delete();
                // If the temp file cannot be deleted now, it is scheduled for deletion at JVM
                // exit.
                if (file.exists())
                    file.deleteOnExit();
            }
        }
        return succeed;
    }

    //----------------------------------------------------------------
    // Save target memory to a file with GEL_MemorySave
    //----------------------------------------------------------------
    boolean writeFile(DS ds, String address, short page, int reqBytes, String file) {
        boolean succeed = true;
        // An empty address or zero length fails before any device call and leaves an empty error
        // message.
        if ("".equals(address) || reqBytes == 0) {
            lastErrorMessage = "";
            return false;
        }
        try {
            // Doubles each backslash so the path stays intact inside the quoted string of the
            // evaluated expression: C:\tmp\a.out becomes C:\\tmp\\a.out.
            String s = file.replaceAll("\\\\", "\\\\\\\\");
            // The length argument is in words of the page's word size, not bytes.
            int reqWords = wordCount(reqBytes, ds.getWordSize(page));
            String expr = "GEL_MemorySave(" + address + "," + page + "," + reqWords + ",\"" + s + "\",5,0)";
            // evalExpr throws on failure, which is caught below to set the error message.
            succeed = ds.evalExpr(expr);
        } catch (Exception ex) {
            lastErrorMessage = "GEL_MemorySave failed: " + ex.getMessage();
            return false;
        }
        return succeed;
    }

    /**
     * Prints only in debug mode. It dumps the first limit ints in hex, eight per line; a nonzero
     * rc prints a failure note instead.
     */
    static void printout(DS ds, ImageBuffer buf, int limit, int rc, String s) {
        if (!ds.debug)
            return;

        int i;
        System.out.println(s + "   block start");
        if (rc != 0) {
            System.out.println("bad read memory");
            return;
        }

        String fmt = FmtUtil.HEX + " %#010X";
        for (i = 0; i < buf.getSizeInInts() && i < limit; i++) {
            try {
                System.out.print(FmtUtil.format(buf.getInt(i), fmt));
            } catch (UnitConversion.ConversionException e) {
                System.out.print(e.value);
            }
            System.out.print(' ');
            if ((i + 1) % 8 == 0)
                if (i != 0)
                    System.out.println();
        }
        System.out.println();
    }
}
