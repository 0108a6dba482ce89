/*
 * Copies one stream into another in 64 KiB chunks. One variant reports the running byte total to a
 * Listener after each write by wrapping the output in a CountingOutputStream. Neither variant
 * closes either stream.
 */
package com.quarero.carnet.vt.app.main.utils.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class StreamCopyUtils {
    private static final int BUFFER_SIZE = 1024 * 64;

    public interface Listener {
        void onBytesCopied(long bytesCopied);
    }

    public static void copy(InputStream inputStream, OutputStream outputStream, final Listener listener) throws IOException {
        if (listener == null) {
            // A null listener is rejected with an exception rather than skipped.
            throw new IllegalArgumentException("listener should not be null, if you don't want listener, use @copy(in,out) one");
        }
        CountingOutputStream cos = new CountingOutputStream(outputStream) {
            @Override
            protected void afterWrite(int n) throws IOException {
                super.afterWrite(n);
                // getByteCount is a running total, not the size of this write. For example, if
                // every read fills the buffer, a 150 KiB source reports 65536, then 131072, then
                // 153600.
                listener.onBytesCopied(getByteCount());
            }
        };
        IOUtils.copy(inputStream, cos, BUFFER_SIZE);
    }

    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Uses the default buffer size of IOUtils and reports no progress.
        IOUtils.copy(inputStream, outputStream);
    }

}
