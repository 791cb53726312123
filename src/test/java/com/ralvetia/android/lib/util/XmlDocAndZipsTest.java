/*
 * Checks XmlDoc parsing and writing, and Zips.extractZip. The XML sample carries escaped entities,
 * an element without an optional child and an empty element. checkTree asserts the same tree after
 * parsing from a string, after saving to a file and parsing that file, and after serializing to a
 * string and parsing that. The zip test builds archives on the fly and checks that entries land
 * inside the target folder and that a parent-path entry fails without writing outside it.
 */
package com.ralvetia.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDocAndZipsTest {
    /**
     * The entities must come back decoded, book 2 has no author, and the shelf element is
     * self-closed with no content.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<library name=\"home &amp; &quot;away&quot;\">\n"
            + "  <book id=\"1\"><title>First</title><author>A &lt;B&gt; &amp; C</author></book>\n"
            + "  <book id=\"2\"><title>Second</title></book>\n"
            + "  <shelf/>\n"
            + "</library>\n";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static void checkTree(XmlDoc doc) {
        XmlDoc.Element top = doc.getTopElement();
        assertEquals("library", top.getName());
        // The attribute is returned with &amp; and &quot; already decoded.
        assertEquals("home & \"away\"", top.getAttributeValue("name"));
        assertEquals(2, top.findElementsByName("book").size());
        XmlDoc.Element book = top.findFirstElement("book");
        assertEquals("1", book.getAttributeValue("id"));
        assertEquals("First", book.getElementContent("title", null));
        assertEquals("A <B> & C", book.getElementContent("author", null));
        // A missing child gives back the default passed in, here "none".
        assertEquals("none", top.findElementsByName("book").get(1).getElementContent("author", "none"));
        // A self-closed element has null content, not an empty string.
        assertNull(top.findFirstElement("shelf").getContent());
        // Book sits one level under the top element, and its depth reads 2.
        assertEquals(2, book.getDepth());
    }

    @Test
    public void xmlParsesAndWritesBackToTheSameTree() throws Exception {
        XmlDoc doc = new XmlDoc().parse(new StringReader(XML));
        checkTree(doc);

        File saved = mTemp.newFile("doc.xml");
        doc.saveTo(saved);
        // The saved file is read back as UTF-8 and must give the same tree.
        checkTree(new XmlDoc().parse(new java.io.FileInputStream(saved), "utf-8"));

        StringWriter serialized = new StringWriter();
        doc.serializeTo(null, "utf-8", serialized);
        checkTree(new XmlDoc().parse(new StringReader(serialized.toString())));
    }

    /**
     * Each entry's bytes are its own name, and a name ending in "/" makes a folder entry.
     */
    private File zip(String... names) throws Exception {
        File file = mTemp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();
        return file;
    }

    @Test
    public void zipExtractsInsideItsFolderOnly() throws Exception {
        File out = new File(mTemp.getRoot(), "out");
        Zips.extractZip(zip("a.txt", "b.txt"), out);
        assertTrue(new File(out, "a.txt").exists() && new File(out, "b.txt").exists());
        // Folders come as entries of their own or only in a file's path.
        Zips.extractZip(zip("sub/", "sub/c.txt", "deep/d.txt"), out);
        assertTrue(new File(out, "sub/c.txt").isFile() && new File(out, "deep/d.txt").isFile());

        try {
            // The entry would resolve to the temporary root, one level above the target folder.
            Zips.extractZip(zip("../escaped.txt"), out);
            fail("an entry outside the folder was extracted");
        } catch (Exception expected) {
            // Whatever exception is thrown, no file may have been written outside the target
            // folder.
            assertFalse(new File(mTemp.getRoot(), "escaped.txt").exists());
        }
    }
}
