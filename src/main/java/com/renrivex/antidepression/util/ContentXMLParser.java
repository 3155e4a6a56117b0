/*
 * Turns a plist stream into Content items using Plist. read builds the object tree, dicts keeps
 * the dicts of the top-level array, and each dict with string values for "title" and "file"
 * becomes one Content. The items follow the file's order, and their type is left at 0.
 */
package com.renrivex.antidepression.util;

import com.renrivex.antidepression.models.Content;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Audios.plist, WorkBook.plist and Articles.plist: an array of dicts with "title" and
 * "file". Entries missing either are skipped; the callers set the type.
 */
public class ContentXMLParser {

    public ArrayList<Content> parse(InputStream in) throws XmlPullParserException, IOException {
        ArrayList<Content> result = new ArrayList<Content>();
        for (HashMap<String, Object> dict : Plist.dicts(Plist.read(in))) {
            Content content = new Content();
            content.setTitle(Plist.string(dict, "title"));
            content.setFile(Plist.string(dict, "file"));
            // A title or file held as a dict, an array or a boolean also reads as null here, so
            // the entry is dropped.
            if (content.getTitle() != null && content.getFile() != null) {
                result.add(content);
            }
        }
        return result;
    }

    /**
     * The workbook has the same layout as the other lists: its chapters in order.
     */
    public ArrayList<Content> parseBooks(InputStream in) throws XmlPullParserException, IOException {
        // Gives the same result as parse for the same stream.
        return parse(in);
    }
}
