/*
 * Mutable holder for a find outcome: whether something was found, a brightness integer and a
 * blurriness value.
 */
package com.lanlenor.drugcheckappalgorithm;

public class DCFindResult {
    public boolean found;
    public int brightness;
    public double blurriness;

    public DCFindResult(boolean found, int brightness, double blurriness) {
        this.found = found;
        this.brightness = brightness;
        this.blurriness = blurriness;
    }
}
