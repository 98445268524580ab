package com.ti.dvt.via.plugin;

import com.ti.dvt.ui.views.IProgressFeedback;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the raw values of an image file into an image buffer, one value of
 * readAsBits bits (little-endian, unsigned below 32 bits) into each int slot.
 */
public class FileReader {
    int processChunk = 1024 * 1024; // values per progress step

    public void setProcessChunk(int values) {
        processChunk = values;
    }

    //----------------------------------------------------------------
    // returns the number of values placed, or -1 if the file cannot be opened
    //----------------------------------------------------------------
    public int read(String filename, int skipBytes, int readAsBits, Fetcher.ImageBuffer buffer,
            IProgressFeedback progress) {
        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
        } catch (FileNotFoundException e) {
            return -1;
        }

        int valueBytes = readAsBits / 8;
        int size = buffer.getSizeInInts();
        int count = 0;
        try (in) {
            in.skip(skipBytes);
            byte[] chunk = new byte[Math.min(processChunk, size) * valueBytes];
            while (count < size && (progress == null || progress.canContinue(1))) {
                int want = Math.min(processChunk, size - count) * valueBytes;
                int got = in.readNBytes(chunk, 0, want);
                for (int i = 0; i + valueBytes <= got; i += valueBytes) {
                    int v = 0;
                    for (int k = valueBytes - 1; k >= 0; k--)
                        v = v << 8 | chunk[i + k] & 0xFF;
                    buffer.putInt(count++, v);
                }
                if (got < want)
                    break;
            }
        } catch (IOException e) {
        }
        return count;
    }
}
