/*
 * Turns an XML string into a list of Language objects, one per language element. The description
 * comes from the element's first child node and the code from its code attribute. A null result
 * means the input was null or could not be parsed, while an empty list means parsing worked but
 * found no language elements.
 */
package com.motorola.cmp.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LanguageDataParser {

    public ArrayList<Language> parse(String xmlString) {
        if (xmlString == null) {
            return null;
        }

        ArrayList<Language> languages = new ArrayList<Language>();
        Document doc = null;

        try {
            // parse the data
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse document type declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException featureError) {
                // the parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream in = null;
            // Leading whitespace is trimmed because an XML declaration must start the document,
            // and the text is encoded as UTF-8 bytes.
            try {
                in = new ByteArrayInputStream((xmlString.trim()).getBytes(
                        "UTF-8"));
            } catch (UnsupportedEncodingException exUE) {
                return null;
            }
            doc = db.parse(in);
        } catch (IOException ioex) {
            Log.e("LyricsApp", "IOException Parsing Languages From XML: ", ioex);
            return null;
        } catch (ParserConfigurationException factoryConfigError) {
            Log.e("LyricsApp",
                    "ParserConfigurationException Parsing Languages From XML: ",
                    factoryConfigError);
            return null;
        } catch (SAXException saxParseError) {
            Log.e("LyricsApp", "SAXException Parsing Languages From XML: ",
                    saxParseError);
            return null;
        }

        // getElementsByTagName matches language elements at any depth, in document order; the loop
        // fetches the list again on each pass instead of holding it.
        int length = doc.getElementsByTagName("language").getLength();
        for (int index = 0; index < length; index++) {
            Element languageElement = (Element)doc.getElementsByTagName("language").item(index);
            String languageDescription = "";
            if (languageElement.hasChildNodes() && languageElement.getChildNodes().getLength() > 0) {
                // For <language code="en">English</language> this yields "English"; if the first
                // child is an element, its DOM node value is null, so the description is null.
                languageDescription = languageElement.getChildNodes().item(0).getNodeValue();
            }
            
            // DOM getAttribute returns an empty string, not null, when the code attribute is
            // missing.
            String languageCode = languageElement.getAttribute("code");
            Language language = new Language(languageDescription, languageCode);
            languages.add(language);
        }
        return languages;
    }
}
