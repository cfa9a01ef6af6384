/*
 * Static helpers that load and save XML configuration files and read or change elements and
 * attributes in a dom4j tree. readConfig returns file text for a parser, and writeConfig
 * serializes a modified Document back to a path. The element and attribute helpers work in
 * between, on whatever element they are given. The class keeps no state, so its methods can be
 * called in any order.
 */
package com.sf.webgm.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The configuration file operator util
 */
public abstract class OperatorUtil {

    /**
     * Returns the whole file decoded as UTF-8, or null when the file does not exist. The buffer is
     * sized by fis.available() and filled by a single read.
     */
    public static String readConfig(String fileName) throws IOException {
        String xml = null;
        File file = new File(fileName);
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                // Arrays.copyOf pads with zeros, so a file shorter than three bytes never matches
                // the mark and is decoded from its first byte.
                byte[] head = Arrays.copyOf(buf, 3);
                int skip = 0;
                // A leading UTF-8 byte order mark (EF BB BF) is skipped, so the text starts at the
                // XML declaration rather than at a U+FEFF character.
                byte[] bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
                if (Arrays.equals(head, bom)) {
                    skip += 3;
                }
                xml = new String(buf, skip, buf.length - skip, "UTF-8");
            } finally {
                fis.close();
            }
        }
        return xml;
    }

    public static void writeConfig(String fileName, Document doc) throws IOException {
        // Two-space indentation with new lines and UTF-8 encoding, with no blank line after the
        // XML declaration.
        OutputFormat format = new OutputFormat("  ", true, "UTF-8");
        format.setNewLineAfterDeclaration(false);
        XMLWriter writer = null;
        try {
            writer = new XMLWriter(new FileOutputStream(fileName), format);
            format.setTrimText(true);
            writer.write(doc);
            writer.close();
        } finally {
            if (writer != null) {
                // After a failed write this close releases the file; its error is ignored so the
                // write's error reaches the caller.
                try {
                    writer.close();
                } catch (Exception x) {
                }
            }
        }
    }

    public static void addElement(Element root, String elementName, String elementText) {
        // A null text adds nothing, so an optional value leaves no empty element behind.
        if (elementText != null) {
            Element node = root.addElement(elementName);
            node.setText(elementText);
        }
    }

    public static String getElementText(Element root, String elementName) {
        Element node = root.element(elementName);
        if(node != null) {
            return node.getText();    
        }
        return null;
    }

    public static String getAttributeValue(Element root, String attributeName) {
        return root.attributeValue(attributeName);
    }

    /**
     * Updates the attribute in place when it is present and adds it otherwise.
     */
    public static void setAttributeValue(Element root, String attributeName, String attributeValue) {
        Attribute att = root.attribute(attributeName);
        if (att == null) {
            root.addAttribute(attributeName, attributeValue);
        } else {
            att.setValue(attributeValue);
        }
    }

    public static void setVersion(Element root, String version) {
        setAttributeValue(root, "version", version);
    }

    public static String getVersion(Element root) {
        return getAttributeValue(root, "version");
    }
}
