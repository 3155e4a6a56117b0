package com.renrivex.antidepression.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtil {

    public static final String QUESTION_FILE = "questions";
    public static final String QUESTION_FILE_DEFAULT = "Questions.plist";
    public static final String VIDEO_FILE = "videos";
    public static final String VIDEO_FILE_DEFAULT = "Videos.plist";
    public static final String AUDIO_FILE = "Audios.plist";
    public static final String WORKBOOK_FILE = "workbook";
    public static final String WORKBOOK_FILE_DEFAULT = "WorkBook.plist";
    public static final String ARTICLES_FILE = "articles";
    public static final String ARTICLES_FILE_DEFAULT = "Articles.plist";

    public static final String UPDATE_FILE = "update.zip";

    private Context mContext;

    /**
     * Context.getDir creates the directory when it is missing, so callers can write into it at
     * once.
     */
    public static File getFilesDir(Context context) {
        return context.getDir(".resources", Context.MODE_PRIVATE);
    }


    public ResourcesUtil(Context context) {
        mContext = context;
    }



    /**
     * Each getter uses the same name for the directory copy and the asset, so the copy keeps the
     * asset's name.
     */
    public InputStream getQuestionsFile() throws IOException {
        return getFile(QUESTION_FILE_DEFAULT, QUESTION_FILE_DEFAULT);
    }

    public InputStream getVideoFile() throws IOException {
        return getFile(VIDEO_FILE_DEFAULT, VIDEO_FILE_DEFAULT);
    }

    public InputStream getAudioFile() throws IOException {
        return getFile(AUDIO_FILE, AUDIO_FILE);
    }

    public InputStream getBooksFile() throws IOException {
        return getFile(WORKBOOK_FILE_DEFAULT, WORKBOOK_FILE_DEFAULT);
    }

    public InputStream getArticlesFile() throws IOException {
        return getFile(ARTICLES_FILE_DEFAULT, ARTICLES_FILE_DEFAULT);
    }

    /**
     * On the first call the asset is copied before opening; the caller owns and must close the
     * returned stream.
     */
    private InputStream getFile(String fileName, String defaultFile) throws IOException {

        String path = ResourcesUtil.getFilesDir(mContext).getAbsolutePath() + "/" + fileName;
        File f = new File(path);

        // Presence is checked by file name in the directory listing only.
        if (!containsFile(f.getName())) {
            // AssetManager.open throws an IOException when no asset has this name.
            InputStream in = mContext.getAssets().open(defaultFile);
            FileOutputStream dst = new FileOutputStream(f);
            copy(in, dst);
        }

        return new FileInputStream(f);
    }

    public String getFileBook(String file) throws IOException {
        String fileName = ResourcesUtil.getFilesDir(mContext).getAbsolutePath() + "/" + file + ".html";
        File f = new File(fileName);
        if (!containsFile(f.getName())) {
            InputStream in = mContext.getAssets().open(file + ".html");
            FileOutputStream dst = new FileOutputStream(f);
            copy(in, dst);
        }
        String path = "file://" + f.getAbsolutePath();

        return path;
    }



    private boolean containsFile(String filename) {
        // list returns null when the directory cannot be read, which this method reports as not
        // found.
        String[] files = ResourcesUtil.getFilesDir(mContext).list();
        boolean found = false;
        if (files != null) {
            for (String file : files) {
                if (file.equals(filename)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams after a complete copy.
     */
    public static void copy(InputStream in, FileOutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
