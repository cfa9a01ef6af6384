/*
 * Checks the static XML helpers of OperatorUtil: reading and writing config files as UTF-8 text,
 * and adding child elements and setting attributes on dom4j trees.
 */
package com.sf.webgm.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OperatorUtilTest {

    /**
     * TemporaryFolder gives each test fresh files and removes them afterwards, so the tests leave
     * nothing behind.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAndWritesUtf8Files() throws IOException {
        File bom = tmp.newFile();
        // The file begins with the U+FEFF byte order mark, and the assertion requires readConfig
        // to drop it so the text starts at the XML declaration.
        Files.write(bom.toPath(), ("\uFEFF<?xml version=\"1.0\"?><a/>").getBytes(StandardCharsets.UTF_8));
        assertTrue(OperatorUtil.readConfig(bom.getPath()).startsWith("<?xml"));

        Document doc = DocumentHelper.createDocument();
        // Text outside ASCII checks that writeConfig and readConfig round-trip the characters
        // unchanged as UTF-8.
        OperatorUtil.addElement(doc.addElement("a"), "b", "Grüße 日本");
        File file = tmp.newFile();
        OperatorUtil.writeConfig(file.getPath(), doc);
        assertTrue(OperatorUtil.readConfig(file.getPath()).contains("<b>Grüße 日本</b>"));

        // A path that does not exist must give null rather than an exception.
        assertNull(OperatorUtil.readConfig(new File(tmp.getRoot(), "missing.xml").getPath()));
    }

    @Test
    public void elementAndAttributeHelpers() {
        Element root = DocumentHelper.createElement("a");
        // A null text adds no child at all, so the later lookup of b also gives null.
        OperatorUtil.addElement(root, "b", null);
        assertTrue(root.elements().isEmpty());
        assertNull(OperatorUtil.getElementText(root, "b"));

        // Setting an attribute a second time must replace it, not add another: two calls each for
        // id and version leave exactly two attributes holding the last values.
        OperatorUtil.setAttributeValue(root, "id", "x");
        OperatorUtil.setAttributeValue(root, "id", "y");
        OperatorUtil.setVersion(root, "1");
        OperatorUtil.setVersion(root, "2");
        assertEquals(2, root.attributeCount());
        assertEquals("y", OperatorUtil.getAttributeValue(root, "id"));
        assertEquals("2", OperatorUtil.getVersion(root));
    }
}
