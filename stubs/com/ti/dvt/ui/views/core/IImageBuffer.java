// Stand-in for the IDE's viewer framework: the buffer of 32-bit values that the image viewer reads.
package com.ti.dvt.ui.views.core;

public interface IImageBuffer {
    int getInt(int index);

    void putInt(int index, int value);

    int getSizeInInts();
}
