/*
 * Checked exception that only carries a message for stream errors.
 */
package com.velviria.android.base;

public class StreamException extends Exception {
    public StreamException(String message) {
        super(message);
    }
}
