/*
 * Extracts a ZIP stream into a directory. unzip reads entries in order. It skips any entry whose
 * canonical path falls outside the output directory, creates directories for folder entries and
 * streams each file's bytes to disk through a 1 KB buffer. It returns an empty string, and it
 * closes the ZipInputStream, which also closes the stream passed in.
 */
package com.renrivex.antidepression.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

    /**
     * Creates outPath if needed, then writes each entry below it. Errors while reading entries are
     * printed and thrown as an IOException; files written before a failure stay on disk.
     */
    public static String unzip(InputStream zipFile, String outPath) throws IOException {

        // Passing null for the entry name makes checkDir create outPath itself.
        checkDir(outPath, null);

        String strUnzipped = "";
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(zipFile);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Example: with outPath "/data/x" an entry "../y" resolves to "/data/y", which
                // does not start with "/data/x/", so it is skipped.
                if (!isInsideDir(outPath, ze.getName())) {
                    // entries that would land outside the output directory are skipped
                    zin.closeEntry();
                } else if (ze.isDirectory()) {
                    checkDir(outPath, ze.getName());
                    zin.closeEntry();
                } else {
                    OutputStream out = getFile(outPath, ze.getName());
                    byte[] buf = new byte[1024];
                    int len;
                    try {
                        // read returns -1 at the end of the current entry, which ends this loop.
                        while ((len = zin.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        // Each output file is closed even when reading the entry fails.
                        out.close();
                    }
                    zin.closeEntry();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex);
        } finally {
            if (zin != null) {
                zin.close();
            }
        }
        return strUnzipped;
    }

    private static boolean isInsideDir(String path, String name) throws IOException {
        // The trailing separator stops a sibling such as "/data/xy" from passing as inside
        // "/data/x".
        String base = new File(path).getCanonicalPath() + File.separator;
        return new File(path, name).getCanonicalPath().startsWith(base);
    }

    private static OutputStream getFile(String path, String fileName) throws IOException {
        File f = new File(path, fileName);
        // An archive need not list the folders of its files.
        f.getParentFile().mkdirs();
        if (!f.exists()) {
            f.createNewFile();
        }
        // FileOutputStream truncates an existing file, so an entry overwrites a file of the same
        // name.
        return new FileOutputStream(f);
    }

    private static void checkDir(String path, String dir) {
        File f;
        if (dir != null) {
            f = new File(path, dir);
        } else {
            f = new File(path);
        }

        // mkdirs also creates any missing parent folders.
        if (!f.exists() || !f.isDirectory()) f.mkdirs();
    }
}
