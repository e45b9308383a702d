/*
 * Checked exception declared by every native-backed method of the algorithm and image wrappers;
 * constructors mirror Exception's.
 */
package com.lanlenor.drugcheckappalgorithm;

public class DCException extends Exception {
    public DCException() {
        super();
    }

    public DCException(String message) {
        super(message);
    }

    public DCException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DCException(Throwable throwable) {
        super(throwable);
    }
}
