/*
 * Stream helpers that rethrow IOException as PRException. The main read copies an InputStream into
 * an OutputStream in buffer-sized chunks, with an optional skip, byte limit, progress callback and
 * stop check. The single-argument read builds on it to collect a whole stream into a byte array.
 * Apart from close, none of these methods closes the streams it receives.
 */
package shz.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * 流读写,IOException 以 PRException 抛出
 */
public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        // The charset is passed explicitly so decoding does not depend on the platform default.
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    public static BufferedInputStream getBis(File file) {
        try {
            // A missing or unreadable file raises FileNotFoundException, an IOException, so it
            // arrives as a PRException.
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 将字符流全部写入 writer
     */
    public static void read(BufferedReader br, Writer writer) {
        char[] buffer = new char[1024];
        try {
            // Copies until read returns -1 at end of stream. The writer is neither flushed nor
            // closed here.
            for (int len; (len = br.read(buffer)) != -1; )
                writer.write(buffer, 0, len);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 读取全部字节
     */
    public static byte[] read(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Offset 0 and length 0 mean copy everything from the current position, with no progress
        // callback or stop check.
        read(is, 0, 0, baos, 1024, null, null);
        return baos.toByteArray();
    }

    /**
     * 从 offset 位置起读取 length 个字节(0 表示读到末尾)写入 os
     *
     * @param progress 每写入一块后回调已写入的字节数,可为 null
     * @param stop     每读一块前判断是否停止,可为 null
     */
    public static void read(InputStream is, long offset, long length, OutputStream os, int bufferSize,
                            LongConsumer progress, BooleanSupplier stop) {
        byte[] buffer = new byte[bufferSize];
        long written = 0;
        try {
            // skip may skip fewer bytes than requested, so it loops. It gives up once skip returns
            // 0, for example at end of stream, and reading then starts wherever the stream
            // stopped.
            for (long skipped; offset > 0 && (skipped = is.skip(offset)) > 0; )
                offset -= skipped;
            while (stop == null || !stop.getAsBoolean()) {
                // Caps each read at the bytes still allowed. With length 2500 and buffer 1024, the
                // reads ask for 1024, 1024 and then 452, after which max is 0. The int cast is
                // safe because the value never exceeds bufferSize.
                int max = length > 0 ? (int) Math.min(bufferSize, length - written) : bufferSize;
                // A max of 0 means the length limit was reached, so the loop ends without another
                // read.
                int len = max == 0 ? -1 : is.read(buffer, 0, max);
                if (len == -1) break;
                os.write(buffer, 0, len);
                written += len;
                // The callback receives the running total, not the size of this chunk.
                if (progress != null) progress.accept(written);
            }
            // Flushes whether the loop ended at end of stream, at the limit, or through the stop
            // check.
            os.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static void close(Closeable closeable) {
        // Null is accepted, so callers can close resources that were never opened.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
