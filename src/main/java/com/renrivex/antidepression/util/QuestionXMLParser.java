/*
 * Builds Question objects from a plist through Plist. Each dict of the top-level array becomes a
 * Question. The dicts of its "content" array pass through getContent, which returns null for any
 * it rejects. Questions and recommendations keep the file's order, and a missing answer is allowed
 * and stays null.
 */
package com.renrivex.antidepression.util;

import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Question;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Questions.plist: an array of dicts, in question order, with "title", "question", "answer"
 * and "content", an array of recommendations with "type" (0 audio, 1 workbook chapter, 2 article,
 * 3 progress-tracker tip), "title" and, except for type 3, "file". Questions without a title or
 * question text and recommendations without their values are skipped.
 */
public class QuestionXMLParser {

    public ArrayList<Question> parse(InputStream in) throws XmlPullParserException, IOException {
        ArrayList<Question> result = new ArrayList<Question>();
        for (HashMap<String, Object> dict : Plist.dicts(Plist.read(in))) {
            Question question = new Question();
            question.setTitle(Plist.string(dict, "title"));
            question.setQuestion(Plist.string(dict, "question"));
            question.setAnswer(Plist.string(dict, "answer"));
            if (question.getTitle() == null || question.getQuestion() == null) {
                continue;
            }
            // A missing or non-array "content" gives no recommendations, but the question is still
            // kept.
            for (HashMap<String, Object> item : Plist.dicts(dict.get("content"))) {
                Content content = getContent(item);
                if (content != null) {
                    question.getContent().add(content);
                }
            }
            result.add(question);
        }
        return result;
    }

    private Content getContent(HashMap<String, Object> item) {
        Content content = new Content();
        try {
            // The type comes from the plist text, so " 2 " trims and parses to 2; a missing key
            // becomes the text "null", which fails to parse and drops the item.
            content.setType(Integer.parseInt(String.valueOf(item.get("type")).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        content.setTitle(Plist.string(item, "title"));
        content.setFile(Plist.string(item, "file"));
        // Type 3 with a title and no file is kept; type 1 without a file, or type 5, is dropped.
        boolean typeKnown = content.getType() >= 0 && content.getType() <= 3;
        boolean needsFile = content.getType() != 3;
        if (!typeKnown || content.getTitle() == null || (needsFile && content.getFile() == null)) {
            return null;
        }
        return content;
    }
}
