package com.renvetro.ss.teamnote_chatt.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File copy and zip extraction for downloaded packs and the secret album.
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    private FileUtil() {
    }

    /** Copies src to dst, replacing dst. False when reading or writing fails. */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile", e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Extracts every entry of the zip file into the folder, creating sub-folders as needed.
     */
    public static boolean unZipFile(File zipFile, File dstDir) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(dstDir, entry.getName());
                String dstPath = dstDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(dstPath) && !filePath.startsWith(dstPath + File.separator)) {
                    throw new IOException("Zip entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(zin, out);
                } finally {
                    close(out);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unZipFile", e);
            return false;
        } finally {
            close(zin);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
