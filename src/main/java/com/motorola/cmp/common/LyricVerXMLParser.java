/*
 * Reads an integer from the version child of an answer root element, using Android's SAX element
 * listeners. For example, <answer><version>3</version></answer> returns 3, and a non-numeric
 * version returns 0.
 */
package com.motorola.cmp.common;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class LyricVerXMLParser {

    /**
     * Kept across calls, so a document with no version element returns whatever the previous parse
     * stored.
     */
    private int lyricVer = 0;

    public int parse(String result) throws IOException, SAXException {

        // Sets a JVM-wide property that XMLReaderFactory reads below to choose the SAX driver.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        RootElement root = new RootElement(NAMESPACE, "answer");
        Element versionEntry = root.getChild("version");
        versionEntry.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    lyricVer = Integer.parseInt(body);
                } catch (NumberFormatException e) {
                    lyricVer = 0;
                }
            }
        });

        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setContentHandler(root.getContentHandler());
        xmlReader.parse(new InputSource(new StringReader(result)));

        return lyricVer;
    }

    private static final String NAMESPACE = "";
}
