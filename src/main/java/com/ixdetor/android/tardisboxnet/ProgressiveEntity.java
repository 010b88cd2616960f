/*
 * Wraps an HttpEntity so that a listener can follow its bytes as they stream to the connection.
 * writeTo hands the wrapped entity an output stream that forwards each chunk to the real stream,
 * adds it to a running count, and then reports both the chunk and the count against the total.
 */
package com.ixdetor.android.tardisboxnet;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an upload entity and reports every write to the ProgressListener, with the bytes
 * written so far against the wrapped entity's length.
 */
public class ProgressiveEntity extends HttpEntityWrapper {

    private final ProgressListener listener;

    public ProgressiveEntity(HttpEntity wrapped, ProgressListener listener) {
        super(wrapped);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // Read once before streaming; by the HttpEntity contract this is negative when the length
        // is unknown.
        final long total = getContentLength();
        wrappedEntity.writeTo(new FilterOutputStream(out) {
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The whole chunk goes straight to out instead of through FilterOutputStream's
                // default, which would write it one byte at a time.
                out.write(b, off, len);
                transferred += len;
                if (listener != null) {
                    listener.write(b, off, len, total);
                    listener.transferred(transferred, total);
                }
            }

            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array path so that they are counted and reported
                // too.
                write(new byte[]{(byte) b}, 0, 1);
            }
        });
    }
}
