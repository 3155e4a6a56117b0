/*
 * Checks the plist parsers for questions and content, the article file lookup that prefers an
 * updated Articles.plist in the files folder over the bundled one, and unzipping into that folder.
 * plist wraps a body between the plist header and closing tag as a UTF-8 stream. item builds one
 * content dict with a type, a title and, unless file is null, a file.
 */
package com.renrivex.antidepression.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrivex.antidepression.AppTest;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Question;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ParsersTest extends AppTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC "
            + "\"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">";

    private static InputStream plist(String body) {
        return new ByteArrayInputStream((HEAD + body + "</plist>").getBytes(StandardCharsets.UTF_8));
    }

    private static String item(int type, String title, String file) {
        return "<dict><key>type</key><integer>" + type + "</integer><key>title</key><string>" + title + "</string>"
                + (file == null ? "" : "<key>file</key><string>" + file + "</string>") + "</dict>";
    }

    @Test
    public void questionsTakeEachFieldFromItsKeyAndKeepOnlyKnownRecommendations() throws Exception {
        // Keys come in mixed order with an unknown extra key; the second dict has no question and
        // the third no content array.
        ArrayList<Question> questions = new QuestionXMLParser().parse(plist("<array>"
                + "<dict><key>answer</key><string>Try these:</string><key>title</key><string>Sleep</string>"
                + "<key>extra</key><true/><key>question</key><string>Do you sleep badly?</string><key>content</key><array>"
                + item(0, "Relax", "relax.mp3") + item(1, "Chapter", "Chapter1") + item(2, "Article", "Sleep")
                + item(3, "Track it", null) + item(7, "Video", "v.mp4") + item(1, "No file", null) + "</array></dict>"
                + "<dict><key>title</key><string>No question</string></dict>"
                + "<dict><key>title</key><string>Mood</string><key>question</key><string>Low?</string></dict>"
                + "</array>"));

        // The dict without a question is dropped, so Sleep and Mood remain.
        assertEquals(2, questions.size());
        Question sleep = questions.get(0);
        assertEquals("Sleep", sleep.getTitle());
        assertEquals("Do you sleep badly?", sleep.getQuestion());
        assertEquals("Try these:", sleep.getAnswer());
        // Of six items four stay, with types 0 to 3 in order: type 7 is dropped, and type 1
        // without a file is dropped while type 3 without a file is kept with a null file.
        assertEquals(4, sleep.getContent().size());
        for (int type = 0; type < 4; type++) {
            assertEquals(type, sleep.getContent().get(type).getType());
        }
        assertEquals("relax.mp3", sleep.getContent().get(0).getFile());
        assertEquals("Track it", sleep.getContent().get(3).getTitle());
        assertNull(sleep.getContent().get(3).getFile());
        // Mood has no content key and gets an empty list rather than null.
        assertEquals(0, questions.get(1).getContent().size());
    }

    @Test
    public void contentEntriesNeedATitleAndAFile() throws Exception {
        ArrayList<Content> content = new ContentXMLParser().parse(plist("<array>"
                + "<dict><key>file</key><string>a.mp3</string><key>title</key><string>A</string></dict>"
                + "<dict><key>title</key><string>No file</string></dict>"
                + "<dict><key>file</key><string>b.mp3</string></dict>"
                + "</array>"));
        // Only the first entry has both a title and a file; lacking either one drops the entry.
        assertEquals(1, content.size());
        assertEquals("A", content.get(0).getTitle());
        assertEquals("a.mp3", content.get(0).getFile());
    }

    @Test
    public void anUpdatedFileInTheResourcesFolderTakesThePlaceOfTheBundledOne() throws Exception {
        ResourcesUtil resources = new ResourcesUtil(RuntimeEnvironment.getApplication());
        // The bundled articles hold two entries before any update is written.
        assertEquals(2, new ContentXMLParser().parse(resources.getArticlesFile()).size());

        File update = new File(ResourcesUtil.getFilesDir(RuntimeEnvironment.getApplication()), "Articles.plist");
        try (FileOutputStream out = new FileOutputStream(update)) {
            out.write((HEAD + "<array><dict><key>title</key><string>New</string><key>file</key><string>New</string>"
                    + "</dict></array></plist>").getBytes(StandardCharsets.UTF_8));
        }
        // The same ResourcesUtil now returns the written file, so the choice is made on each call.
        ArrayList<Content> articles = new ContentXMLParser().parse(resources.getArticlesFile());
        assertEquals(1, articles.size());
        assertEquals("New", articles.get(0).getTitle());
    }

    @Test
    public void anArchiveWithoutFolderEntriesUnpacksIntoItsFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive holds only images/cover.txt, with no images/ folder entry, so unzip must
        // create the folder itself.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("images/cover.txt"));
            zip.write("cover".getBytes(StandardCharsets.UTF_8));
        }
        File dir = ResourcesUtil.getFilesDir(RuntimeEnvironment.getApplication());
        Decompress.unzip(new ByteArrayInputStream(bytes.toByteArray()), dir.getAbsolutePath());
        assertEquals("cover", new String(Files.readAllBytes(new File(dir, "images/cover.txt").toPath()), StandardCharsets.UTF_8));
    }
}
