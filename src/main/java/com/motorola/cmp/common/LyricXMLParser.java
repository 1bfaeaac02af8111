/*
 * Turns lyric XML from the web service into numbered, timed LyricLine objects and reports the
 * lyric version and block code to the ISongLyrics callback. parse attaches SAX listeners to
 * answer/version, answer/lyricsBlocked and answer/lyric/line, runs the reader over the string,
 * then compares the parsed version with the caller's latest version. The listeners share state
 * through instance fields, which parse resets at the start of each call. Line timings are read as
 * plain integers or, when LyricsServer.USE_ENCRYPTED_TIMING is set, decoded from a long by
 * decryptTiming.
 */
package com.motorola.cmp.common;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.model.LyricLine;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * LyricXMLParser class to parse lyric information
 */
public class LyricXMLParser {

    private static final String NAMESPACE = "";

    /**
     * These fields carry values between SAX callbacks: the start listener for a line sets
     * lyricMsec and the end listener for the same line reads it.
     */
    private ArrayList<LyricLine> lines;
    private String lyricText;
    private int lyricMsec;
    private int lyricVer;
    /**
     * Index given to the next kept line; blank lines do not advance it.
     */
    private int nCount = 0;

    /**
     * Parse the web service lyric information
     *
     * @param xmlData string containing the lyric information in XML format
     * @return an ArrayList containing lyric Lines
     * @throws IOException
     * @throws SAXException
     */
    public ArrayList<LyricLine> parse(String xmlData, final ISongLyrics sl, int LatestVersion) throws IOException, SAXException, NewLyricsOnServerException {
        lines = new ArrayList<LyricLine>();
        nCount = 0;
        lyricVer = 0;

        // Sets the process-wide SAX driver class that XMLReaderFactory.createXMLReader loads
        // below, so it has to run before that call.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        RootElement root = new RootElement(NAMESPACE,"answer");
        Element version = root.getChild("version");
        Element songInfo = root.getChild(NAMESPACE,"lyric");
        Element line = songInfo.getChild("line");
        Element blocked = root.getChild(NAMESPACE, "lyricsBlocked");

        version.setEndTextElementListener(new EndTextElementListener(){
		    public void end(String body){
                try{
                    // A missing or non-numeric version leaves 0, which counts as older than any
                    // positive LatestVersion.
                    lyricVer = Integer.parseInt(body);
                }
                catch (NumberFormatException n){
                    lyricVer = 0;
                }
		    }
		});

        blocked.setEndTextElementListener(new EndTextElementListener(){
		    public void end(String body){
                try{
                    // setBlockCode is called only if the element appears; text that is not a
                    // number sends 0.
                    sl.setBlockCode(Integer.parseInt(body));
                }
                catch (NumberFormatException n){
                    sl.setBlockCode(0);
                }
		    }
		});

        line.setEndTextElementListener(new EndTextElementListener(){
		    public void end(String body){
                lyricText = body;
                // Blank lines are skipped and leave nCount unchanged, so kept lines are numbered
                // 0, 1, 2 without gaps; backslashes are then stripped from the text.
                if (lyricText != null && lyricText.trim().length() > 0){
                    lyricText = lyricText.replace("\\", "");
                    lines.add(new LyricLine(nCount, lyricMsec, lyricText));
                    nCount++;
                }
		    }
        });

        line.setStartElementListener(new StartElementListener(){
		    public void start(Attributes attributes){
                // A missing timing attribute also throws NumberFormatException, so such a line
                // gets -1.
                try{
                    if (LyricsServer.USE_ENCRYPTED_TIMING)
                        lyricMsec = decryptTiming(Long.parseLong(attributes.getValue("timing")));
                    else
                        lyricMsec = Integer.parseInt(attributes.getValue("timing"));
                }
                catch (NumberFormatException n){
                    lyricMsec = -1;
                }
		    }
		});        
                
        XMLReader reader = XMLReaderFactory.createXMLReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the parser does not support these features and resolves no external entities
        }
        reader.setContentHandler(root.getContentHandler());

        reader.parse(new InputSource(new StringReader(xmlData)));

        // The version is reported before the check, so the callback receives it even when the
        // exception discards the lines; for example, LatestVersion 3 with version 2 throws, and
        // LatestVersion 0 never does.
        sl.setVersion(lyricVer);
        if (lyricVer < LatestVersion && LatestVersion > 0)
            throw new NewLyricsOnServerException();
        
        return lines;
    }
    
    private int decryptTiming(long encryptedTiming){
        int msec;
        String crc;
        
        try{
            // Zero or negative input returns 0 without decoding.
            if (encryptedTiming<=0)
                return 0;
            
            msec = 0;
            crc = "";
                        
            // Reverse the digits; the last digit is the key. Keep the first key digits,
            // drop the next key digits, append the reversed rest and divide by the key.
            String code = String.valueOf(encryptedTiming);
            code = reverseString(code);
            crc = code.substring(code.length()-1);
            code = code.substring(0,(code.length()-1));
            
            // Example: 2987654 reverses to 4567892, giving key 2 and remainder 456789; keep 45,
            // drop 67, append 89 reversed as 98, giving 4598, and 4598 / 2 = 2299.
            code = code.substring(0,Integer.valueOf(crc).intValue()) + reverseString(code.substring(Integer.valueOf(crc).intValue()*2));

            long dTiming = new Long(code.toString()).longValue();
            msec = (int) (dTiming / (Integer.valueOf(crc).intValue()));
            
        }
        catch(Exception ex)
        {
            // A key of 0 divides by zero, and a key too large for the remaining digits makes
            // substring throw; both end here and return 0.
            Log.e("PelvaZo", "Caught Exception", ex);
            return 0;
        }
        
        return msec;
    }
    private static String reverseString(String source) {
        int len = source.length();
        StringBuffer dest = new StringBuffer(len);

        for (int i=len-1; i>=0; i--){
          dest.append(source.charAt(i));
        }
        return dest.toString();
    }
}
