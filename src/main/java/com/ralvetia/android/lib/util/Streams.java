/*
 * Copies one stream into another through an 8 KB buffer, either leaving both streams open or
 * closing both once the copy ends.
 */
package com.ralvetia.android.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying helpers.
 */
public class Streams {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies everything left in the input to the output; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies the input to the output, closes both, and returns the output so calls can be chained.
     */
    public static <T extends OutputStream> T copyAndClose(InputStream in, T out) throws IOException {
        try {
            copy(in, out);
        } finally {
            // The nested finally blocks make the output close even when the copy, or closing the
            // input, throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
        return out;
    }
}
