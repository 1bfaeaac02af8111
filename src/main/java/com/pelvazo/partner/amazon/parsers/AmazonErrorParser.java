/*
 * Reads an error response into an AmazonException using android.sax listeners. The code and
 * message text under response/message/error are stored in fields as their elements end. When the
 * response root ends, both are passed to a new exception, which parse returns. If the root never
 * ends, parse returns whatever the exception field held before, which is initially null.
 */
package com.pelvazo.partner.amazon.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.partner.amazon.AmazonException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AmazonErrorParser {

	private final String NAMESPACE = "http://internal.amazon.com/digital/video/ucp";
	private AmazonException exception;
	private String mCode;
	private String mText;

	public AmazonException parse(String xml) throws Exception
	{
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		
	    RootElement xmlRoot = new RootElement(NAMESPACE, "response");
	    Element message = xmlRoot.getChild(NAMESPACE, "message");
	    Element error = message.getChild(NAMESPACE, "error");
	    Element code = error.getChild(NAMESPACE, "code");
	    // This message is the one inside error, distinct from the outer message element declared
	    // above.
	    Element text = error.getChild(NAMESPACE, "message");


	    text.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mText = body;
            }
        });
	    
	    code.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	mCode = body;
            }
        });
	    
	    xmlRoot.setEndElementListener (new EndElementListener() {
			public void end() {
				// This is built at root end, so code and text from earlier in the document are
				// already set.
				exception = new AmazonException(mCode, mText);
			}
	    });
	    
	    InputStream in = null;
	    try {
	    	// Create a new XMLReader via the XMLReaderFactory
		    XMLReader saxReader = XMLReaderFactory.createXMLReader();
		   
		    saxReader.setContentHandler(xmlRoot.getContentHandler());
		   
	    	in = new ByteArrayInputStream(xml.getBytes());
	    	saxReader.parse(new InputSource(in));
	    } finally {
	    	// Close errors are ignored, while parse errors still propagate to the caller.
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (Exception e) {
	    			
	    		}
	    	}
	    }
		return exception;
	}
}
