/*
 * Holds the native evaluation outcome as one boolean per check, converted from integer flags.
 */
package com.lanlenor.drugcheckappalgorithm;

import android.support.annotation.NonNull;

public class DCEvalResult {

    /**
     * Copies capacity entries, so results_int needs at least that many; nonzero means true, e.g.
     * {0, 2, 1} gives false, true, true.
     */
    public DCEvalResult(int[] results_int, int capacity) {
        results = new boolean[capacity];
        for (int i = 0; i < capacity; i++) {
            results[i] = (results_int[i] != 0);
        }
    }

    public boolean[] getResults() {
        // Returns the internal array itself, so caller edits change this result.
        return results;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Each value is followed by a space, e.g. "true false "; zero capacity yields "".
        for (boolean result : results) {
            stringBuilder.append(Boolean.toString(result));
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    private boolean[] results;
}
