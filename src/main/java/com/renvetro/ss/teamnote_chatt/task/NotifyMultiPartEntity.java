/*
 * Wraps a multipart request body so that it reports how many bytes have been written so far while
 * it is sent. writeTo wraps the target stream in CountingOutputStream, which forwards every write
 * and then passes the running total to the ProgressListener given at construction.
 */
package com.renvetro.ss.teamnote_chatt.task;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * MultiPartEntity that notifies about upload progress.
 */
public class NotifyMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public NotifyMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public NotifyMultiPartEntity(final HttpMultipartMode mode,
                                 final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public NotifyMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is created on each call, so the total starts from zero every time the
        // entity is written.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Cumulative bytes written through this stream, not the size of the last chunk.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * The listener runs after each chunk and receives the total so far; for example, writes of
         * 4096 and 100 bytes report 4096 and then 4196.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
