/*
 * Parses an XML plist into plain Java objects with a pull parser. read skips to the first start
 * tag other than plist and hands it to readValue. readValue recurses through arrays and dicts and
 * always leaves the parser on the value's end tag, so the caller's nextTag lands on the next
 * sibling. dicts and string then pick typed values out of the tree, giving an empty list or null
 * when the shape differs.
 */
package com.renrivex.antidepression.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML property list: an array becomes an ArrayList, a dict a HashMap keyed by its keys,
 * true and false a Boolean, and every other value (string, integer, real, date) its text.
 */
final class Plist {

    static Object read(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                // A document without a value element gives null, which dicts turns into an empty
                // list.
                return null;
            }
        } while (event != XmlPullParser.START_TAG || parser.getName().equals("plist"));
        return readValue(parser);
    }

    /**
     * Starts on the value's start tag and ends on its end tag.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (tag.equals("array")) {
            ArrayList<Object> list = new ArrayList<Object>();
            // nextTag returns END_TAG at the closing array tag, which ends the loop; an array
            // holding one string "a" gives ["a"].
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        } else if (tag.equals("dict")) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // nextText reads the key's text and stops on its end tag; the nextTag below then
                // moves to the value's start tag.
                String key = parser.nextText();
                parser.nextTag();
                // If a key appears twice, the later value replaces the earlier one.
                dict.put(key, readValue(parser));
            }
            return dict;
        } else if (tag.equals("true") || tag.equals("false")) {
            // Moves from the true or false tag onto its end tag, keeping the rule that readValue
            // ends on the value's end tag.
            parser.nextTag();
            return Boolean.valueOf(tag.equals("true"));
        }
        // Any other element becomes its text, so an integer element holding 5 gives "5"; a child
        // element inside it makes nextText throw.
        return parser.nextText();
    }

    /**
     * The dicts of a top-level array; anything else is left out.
     */
    @SuppressWarnings("unchecked")
    static ArrayList<HashMap<String, Object>> dicts(Object value) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        if (value instanceof ArrayList) {
            for (Object item : (ArrayList<Object>) value) {
                if (item instanceof HashMap) {
                    result.add((HashMap<String, Object>) item);
                }
            }
        }
        return result;
    }

    static String string(HashMap<String, Object> dict, String key) {
        Object value = dict.get(key);
        // Null when the key is missing or its value is a list, a map or a Boolean.
        return value instanceof String ? (String) value : null;
    }
}
