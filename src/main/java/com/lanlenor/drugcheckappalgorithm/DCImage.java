/*
 * Wraps one native image behind a long handle, with the same lifecycle as the algorithm: the
 * constructor creates it, close destroys it, and finalize destroys it and warns if it was left
 * open. Images are loaded from a file or from a camera Image frame, then rotated, scaled, saved or
 * read back as bytes through natives. The enums translate data type, pixel format and rotation
 * into integer codes for native calls. nativeHandle is package-private so DCAlgorithm can pass it
 * to its own natives.
 */
package com.lanlenor.drugcheckappalgorithm;

import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

public class DCImage {

    public enum DCImageDataType {
        UCHAR(0),
        SHORT(1),
        FLOAT(2),
        DOUBLE(3);

        private int value;

        DCImageDataType(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }
    }

    public enum DCImageFormatType {
        BGR(0),
        BGRA(1),
        RGB(2),
        ARGB(3),
        NV21(4),
        RGBA(5);

        private int value;

        DCImageFormatType(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }
    }

    /**
     * Only three rotation codes exist; there is no code for leaving the image unrotated.
     */
    public enum DCImageRotationType {
        R90(0),
        R180(1),
        R270(2);

        private int value;

        DCImageRotationType(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }
    }

    public DCImage() throws DCException {
        nativeHandle = createImage();
        closed = false;
    }

    public void close() throws DCException {
        destroyImage(nativeHandle);
        // If destroyImage throws, closed stays false and finalize retries the release.
        closed = true;
    }

    @Override
    public void finalize() {
        if (!closed) {
            try {
                close();
            } catch (DCException ignored) {

            }
            Log.w("DCImage", "Image handle was not closed properly, please use close()!");
        }
    }

    /**
     * The byte layout is whatever the native image holds; nothing is converted here.
     */
    public byte[] getImageBuffer() throws DCException {
        return getImageBuffer(nativeHandle);
    }

    public void loadImageFromFile(String filename) throws DCException {
        loadImageFromFile(nativeHandle, filename);
    }

    public void loadImageFromRawData(Image image, DCImageDataType dataType, DCImageFormatType formatType) throws DCException {
        // Requires at least three planes, as in a YUV camera frame; fewer throws
        // ArrayIndexOutOfBoundsException.
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        ByteBuffer u = image.getPlanes()[1].getBuffer();
        ByteBuffer v = image.getPlanes()[2].getBuffer();
        // remaining() counts from each buffer's current position, and get advances it, so a second
        // call on the same Image copies zero bytes.
        int y_rem = y.remaining();
        int u_rem = u.remaining();
        int v_rem = v.remaining();
        // The NV21 format requires that plane 1 is Y (contains brightness) and plane 2 is VU (interleaved U and V color data)
        byte[] NV21 = new byte[y_rem + u_rem + v_rem];
        // Example: y_rem 307200 and 153599 per chroma plane give 614398 bytes, with plane 2 at
        // offset 307200 and plane 1 at 460799.
        y.get(NV21, 0, y_rem);
        v.get(NV21, y_rem, v_rem);
        u.get(NV21, y_rem + v_rem, u_rem);

        int height = image.getHeight();
        int width = image.getWidth();
        int planeCount = image.getPlanes().length;
        // The Y plane's pixel stride is what the native bytesPerPixel parameter receives.
        int pixelStride = image.getPlanes()[0].getPixelStride();
        // Dimensions come from the Image; height precedes width in the argument order.
        loadImageFromRawData(nativeHandle, NV21, height, width, planeCount, pixelStride, dataType.toInt(), formatType.toInt());
    }

    public void rotateImage(DCImageRotationType rotation) throws DCException {
        rotateImage(nativeHandle, rotation.toInt());
    }

    public void saveImageToFile(String filename) throws DCException {
        saveImageToFile(nativeHandle, filename);
    }

    public void scaleImageByFactor(double scaleFactor) throws DCException {
        scaleImageByFactor(nativeHandle, scaleFactor);
    }

    private native long createImage() throws DCException;

    private native void destroyImage(long nativeHandle) throws DCException;

    private native byte[] getImageBuffer(long nativeHandle) throws DCException;

    private native void loadImageFromFile(long nativeHandle, String filename) throws DCException;

    private native void loadImageFromRawData(long nativeHandle, byte[] data, int height, int width, int planeCount,
                                             int bytesPerPixel, int dataType, int format) throws DCException;

    private native void rotateImage(long nativeHandle, int rotation) throws DCException;

    private native void saveImageToFile(long nativeHandle, String filename) throws DCException;

    private native void scaleImageByFactor(long nativeHandle, double scaleFactor) throws DCException;

    /**
     * Package-private for DCAlgorithm; stays 0 until createImage succeeds.
     */
    long nativeHandle = 0;

    private boolean closed = true;
}
