/*
 * Small file helpers. One looks up a file by path; the other identifies a file type from up to
 * four leading bytes of a stream, then resets the stream so callers can still read those bytes.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileHelp {
    private FileHelp() {
        throw new IllegalStateException();
    }

    /**
     * 返回路径对应的文件,不存在时返回 null
     */
    public static File findFile(String path) {
        File file = new File(path);
        // exists() is also true for directories, so a directory path returns a File too.
        return file.exists() ? file : null;
    }

    /**
     * 根据文件头判断文件类型(jpg, png, gif, bmp, pdf),未知时返回 "*",读取后流重置到原位置
     */
    public static String getFileType(InputStream is) {
        byte[] head = new byte[4];
        int len;
        try {
            // The stream must support mark/reset; if it does not, reset throws an IOException,
            // which surfaces as a PRException.
            is.mark(head.length);
            // May fill fewer than four bytes, or return -1 at end of stream; both cases are
            // handled by the length check below.
            len = is.read(head);
            is.reset();
        } catch (IOException e) {
            throw PRException.of(e);
        }
        // ISO_8859_1 maps each byte to the char with the same value, so byte signatures compare as
        // chars. With fewer than two bytes the string is empty and the result is "*".
        String s = len < 2 ? "" : new String(head, 0, len, StandardCharsets.ISO_8859_1);
        if (s.startsWith("\u00ff\u00d8")) return "jpg";
        if (s.startsWith("\u0089PNG")) return "png";
        if (s.startsWith("GIF8")) return "gif";
        if (s.startsWith("BM")) return "bmp";
        if (s.startsWith("%PDF")) return "pdf";
        return "*";
    }
}
