/*
 * Measures how many bytes an input would take after compression with the encoding named by a
 * content-encoding value. "gzip" and "deflate" are matched case-insensitively, compressed into an
 * in-memory buffer, and the buffer's size is returned. Any other value, null included, returns the
 * uncompressed length unchanged.
 */
package com.alberio.apm.agent.impl.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public final class CompressionUtils {
    private static int compressedLength(byte[] input, String contentEncoding) {

        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            return gzipLength(input);
        }

        if ("deflate".equalsIgnoreCase(contentEncoding)) {
            return deflateLength(input);
        }

        return input.length;
    }

    private static int gzipLength(byte[] input) {
        GZIPOutputStream gzipos = null;
        ByteArrayOutputStream baos = null;
        // Stays -1 when compression throws an IOException, so callers see -1 and not a size.
        int length = -1;

        try {
            baos = new ByteArrayOutputStream();
            gzipos = new GZIPOutputStream(baos);

            gzipos.write(input);
            // Closing before reading the buffer makes the compressor finish and write the gzip
            // trailer; reading before close would give a smaller count.
            gzipos.close();

            length = baos.toByteArray().length;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }

                if (gzipos != null) {
                    // A second close after the one in the try has no further effect; it matters
                    // only when write threw before that close was reached.
                    gzipos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return length;

    }

    private static int deflateLength(byte[] input) {
        DeflaterOutputStream gzipos = null;
        ByteArrayOutputStream baos = null;
        int length = -1;

        try {
            baos = new ByteArrayOutputStream();
            gzipos = new DeflaterOutputStream(baos);

            gzipos.write(input);
            // Closing finishes the deflate stream so all compressed output is in baos before its
            // length is taken.
            gzipos.close();

            length = baos.toByteArray().length;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }

                if (gzipos != null) {
                    gzipos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return length;

    }
}
