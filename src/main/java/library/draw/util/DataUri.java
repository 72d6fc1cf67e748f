package library.draw.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A parsed "data:" URI (RFC 2397): its MIME type and the bytes it carries, base64 or
 * percent-encoded. The images of the drawing room arrive as "data:image/jpeg;base64,...".
 */
public class DataUri {

    private final String mMime;
    private final byte[] mData;

    private DataUri(String mime, byte[] data) {
        mMime = mime;
        mData = data;
    }

    /**
     * Parses uri. A text without the "data:" scheme or the comma gives an empty URI (no MIME
     * type, no bytes); the charset decodes percent-encoded text.
     */
    public static DataUri parse(String uri, Charset charset) {
        if (uri == null || !uri.regionMatches(true, 0, "data:", 0, 5) || uri.indexOf(',') < 0) {
            return new DataUri(null, new byte[0]);
        }
        final int comma = uri.indexOf(',');
        final String[] header = uri.substring(5, comma).split(";");
        final String body = uri.substring(comma + 1);

        // An omitted media type means text/plain (RFC 2397).
        final String mime = header[0].isEmpty() ? "text/plain" : header[0].trim();
        boolean base64 = false;
        for (int i = 1; i < header.length; i++) {
            base64 |= "base64".equalsIgnoreCase(header[i].trim());
        }
        if (base64) {
            return new DataUri(mime, Base64.decode(body, Base64.DEFAULT));
        }
        return new DataUri(mime, percentDecode(body, charset));
    }

    /** "%xx" escapes give their byte, other characters their bytes in charset. */
    private static byte[] percentDecode(String body, Charset charset) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < body.length(); i++) {
            final char c = body.charAt(i);
            if (c == '%' && i + 2 < body.length()) {
                out.write(Integer.parseInt(body.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                final int cp = body.codePointAt(i);
                final byte[] bytes = new String(Character.toChars(cp)).getBytes(charset);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return out.toByteArray();
    }

    public String getMime() {
        return mMime;
    }

    public byte[] getData() {
        return mData;
    }
}
