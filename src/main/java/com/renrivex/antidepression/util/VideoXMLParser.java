/*
 * Creates a Video for each dict of the top-level array, in file order. The high-quality URL is not
 * required, so it may be null on a Video that is kept.
 */
package com.renrivex.antidepression.util;

import com.renrivex.antidepression.models.Video;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Videos.plist: an array of dicts with "title", "videoUrlHigh" and "videoUrlLow". The low
 * URL identifies a video in the database, so entries without it are skipped.
 */
public class VideoXMLParser {

    public ArrayList<Video> parse(InputStream in) throws XmlPullParserException, IOException {
        ArrayList<Video> result = new ArrayList<Video>();
        for (HashMap<String, Object> dict : Plist.dicts(Plist.read(in))) {
            Video video = new Video();
            video.setTitle(Plist.string(dict, "title"));
            video.setVideoUrlHigh(Plist.string(dict, "videoUrlHigh"));
            video.setVideoUrlLow(Plist.string(dict, "videoUrlLow"));
            // Requires the title and the low URL; the high URL is never checked.
            if (video.getTitle() != null && video.getVideoUrlLow() != null) {
                result.add(video);
            }
        }
        return result;
    }
}
