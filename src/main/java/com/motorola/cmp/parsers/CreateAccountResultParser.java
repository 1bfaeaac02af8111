/*
 * Parses an XML account-creation response with SAX: the result becomes true only when the root
 * "response" element has a success attribute equal to "true", and that element's text body is kept
 * for getResponseMessage. The constructor sets the SAX driver system property, which
 * XMLReaderFactory in parse reads when it creates the reader.
 */
package com.motorola.cmp.parsers;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.motorola.cmp.common.Log;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CreateAccountResultParser 
{	
	private boolean mResult = false;
	private String mResponseMessage;
	
	public CreateAccountResultParser()
	{
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	public boolean parse(InputStream response) 
    {
		RootElement responseNode = new RootElement("response");
		
		responseNode.setStartElementListener(new StartElementListener() {
		    public void start(Attributes attributes) {
		    	String success = attributes.getValue("success");
		    	
		    	// Comparing from the literal side also covers a missing attribute, since getValue
		    	// then yields null and the result stays false.
		    	if("true".equals(success))
		    	{
		    		mResult = true;
		    	}
		    }
		});
		
		responseNode.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				mResponseMessage = body;				
			}});
		
        try 
        {            
        	XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(responseNode.getContentHandler());
            reader.parse(new InputSource(response));
        } 
        catch (Exception e) 
        {
            Log.e("Pelvazo", "exception parsing response", e);
            
            return mResult;
        }
        
		return mResult;
	}
	
	public String getResponseMessage()
	{
		return mResponseMessage;
	}
}
