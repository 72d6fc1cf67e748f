/*
 * Wraps the output stream of a multipart HTTP entity so that each write reports the running total
 * of bytes sent to a ProgressListener, which allows upload progress to be shown. Each writeTo call
 * builds a new counting stream, so every send counts from zero.
 */
package com.renvetro.ss.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Counts the bytes sent to an internal output stream.
 */
public class CountingMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CountingMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CountingMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CountingMultipartEntity(
            final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    /**
     * The listener is called on every write with no null check, so a listener has to be supplied
     * before the entity is sent.
     */
    @Override public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Forwards the whole block in one call instead of the byte-by-byte default of
         * FilterOutputStream. The total is cumulative: writes of 4096 and then 100 bytes report
         * 4096 and then 4196.
         */
        @Override public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    public interface ProgressListener {

        /**
         * 送信済みのバイト通知
         *
         * @param bytes 送信済み
         */
        void transferred(long bytes);
    }
}
