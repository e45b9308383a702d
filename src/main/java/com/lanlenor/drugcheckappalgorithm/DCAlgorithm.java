/*
 * Wraps one native drug-check algorithm instance behind a long handle. The constructor obtains the
 * handle, and close releases it. finalize releases it too and logs a warning if the caller never
 * closed it. Public methods pass the handle, and the handles of DCImage arguments, to private
 * native methods. Results come back as DCFindResult, DCEvalResult or a scale factor. Properties
 * are configured as integer pairs through DCProperty. The expected order is construct, set
 * properties, find or evaluate, then close.
 */
package com.lanlenor.drugcheckappalgorithm;

import android.util.Log;

public class DCAlgorithm {

    /**
     * Non-static inner class, so creating one needs an enclosing instance, e.g. algorithm.new
     * DCAlgorithmPropertyValueInt(5); it carries a plain number as a property value.
     */
    public class DCAlgorithmPropertyValueInt implements DCProperty {
        private int value;

        public DCAlgorithmPropertyValueInt(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * These integer codes are what the native side receives, so renumbering a constant changes
     * which property is set.
     */
    public enum DCAlgorithmProperty implements DCProperty {
        FLASH_ENABLED(0),
        FOCAL_LENGTH(1),
        SENSOR_PIXEL_WIDTH(2),
        SENSOR_PHYSICAL_WIDTH(3),
        PANEL_TYPE(4);

        private int value;

        private DCAlgorithmProperty(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }
    }

    public enum DCAlgorithmPropertyValueBool implements DCProperty {
        FALSE(0),
        TRUE(1);

        private int value;

        private DCAlgorithmPropertyValueBool(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }
    }

    /**
     * Lets setProperty accept either an enum constant or an arbitrary integer wrapper as the
     * value.
     */
    public interface DCProperty {
        int toInt();
    }

    /**
     * Static natives need no instance handle.
     */
    public static native double getBlurrinessThreshold() throws DCException;

    public static native int getVersion() throws DCException;

    public DCAlgorithm() throws DCException {
        // closed only becomes false once initializeAlgorithm returns; if it throws, no object
        // exists to finalize.
        nativeHandle = initializeAlgorithm();
        closed = false;
    }

    public void close() throws DCException {
        terminateAlgorithm(nativeHandle);
        // Set after terminateAlgorithm, so if that call throws, closed stays false and finalize
        // will try again.
        closed = true;
    }

    public DCEvalResult evaluateDrugCheck(DCImage storedImage, DCImage capturedImage) throws DCException {
        // Both images must still be open, since their package-private handles are passed straight
        // through.
        return evaluateDrugCheck(nativeHandle, storedImage.nativeHandle, capturedImage.nativeHandle);
    }

    @Override
    public void finalize() {
        // Fallback release: any DCException is ignored and the warning is logged either way.
        if (!closed) {
            try {
                close();
            } catch (DCException ignored) {

            }
            Log.w("DCAlgorithm", "Algorithm handle was not closed properly, please use close()!");
        }
    }

    public DCFindResult findDrugCheck(DCImage capturedImage) throws DCException {
        return findDrugCheck(nativeHandle, capturedImage.nativeHandle);
    }

    public double getScaleFactor() throws DCException {
        return getScaleFactor(nativeHandle);
    }

    public void setProperty(DCAlgorithmProperty property, DCProperty value) throws DCException {
        // Both sides become ints, e.g. setProperty(FLASH_ENABLED, TRUE) sends property 0 with
        // value 1.
        setProperty(nativeHandle, property.toInt(), value.toInt());
    }

    private native DCEvalResult evaluateDrugCheck(long nativeHandle, long storedImageNativeHandle, long capturedImageNativeHandle) throws DCException;

    private native DCFindResult findDrugCheck(long nativeHandle, long capturedImageNativeHandle) throws DCException;

    private native double getScaleFactor(long nativeHandle) throws DCException;

    private native long initializeAlgorithm() throws DCException;

    private native void setProperty(long nativeHandle, int property, int value) throws DCException;

    private native void terminateAlgorithm(long nativeHandle) throws DCException;

    /**
     * Stays 0 and closed stays true until the constructor succeeds.
     */
    private long nativeHandle = 0;

    private boolean closed = true;
}
