/*
 * Text helpers built on StringUtils: choosing a storage error message, splitting text into two
 * lines that fit a pixel width, measuring text width with a Paint, and picking a fast-scroll index
 * character. getWrappedText measures every candidate first line through getTextWidth.
 * getFastScrollLetter loads a shared prefix list from a string resource on its first call. It is
 * synchronized, so that load and the later reads happen under the class lock.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;

import com.motorola.cmp.R;
import com.pelvazo.common.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StringUtilsExtended extends StringUtils {

	private static List<String> cFastScrollPrefixes;
	private static final char[] cFastScrollReplaces = new char[] {'#', ',', '.', '(', ')',};
	
    public static String getSDIOErrorString(Context ctx) {
    	// Any storage state other than mounted, such as removed or read-only, gives the SD error
    	// message; only a mounted card gives the disk-full message.
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return ctx.getString(R.string.sd_error);
        } else {
            return ctx.getString(R.string.disk_full);
        }
    }
    
    public static String getWrappedText(Paint p, String txt, int width) {
        String[] words;
        int word_cnt; 
        
        if (getTextWidth(p, txt) > width) {
            words = txt.split(" ");
            // Tries the longest run of leading words first, for example "a b c d " and then "a b c
            // "; if not even the first word fits, the loop ends and the original text is returned.
            for (word_cnt = words.length; word_cnt > 0; word_cnt--) {
                int i;
                String temp = new String();
                
                for (i = 0; i < word_cnt; i++) {
                    temp += words[i] + " ";
                }
                
                // The candidate is measured with its trailing space and must be strictly narrower,
                // so a line exactly width pixels wide is rejected.
                if (getTextWidth(p, temp) < width) {
                    StringBuilder wrapped = new StringBuilder();
                    //first line
                    wrapped.append(temp.substring(0, temp.length() - 1) + "\n");
                    
                    //second line
                    for(i = word_cnt; i < words.length; i++) {
                        // All the remaining words go on one second line, which may still be wider
                        // than width and keeps a trailing space.
                        wrapped.append(words[i] + " ");
                    }
                    
                    return wrapped.toString();
                }
            }
        }
        return txt;
    }
    
    public static int getTextWidth(Paint p, String s) {
        // Adds up the per-character advances from Paint.getTextWidths and rounds to the nearest
        // pixel; an empty string gives 0.
        float[] widths = new float[s.length()];
        p.getTextWidths(s, widths);
        float loc_widthf = 0.0f;
        for (float w : widths) { loc_widthf+=w; }
        return Math.round(loc_widthf);
    }
	
	public static synchronized char getFastScrollLetter(Context pContext, String pText){
	
		// The character 'A' is returned when the text is null or empty, when the prefix list is
		// empty, or when no letter or digit remains.
		char lResult = (char) 65;
		
		if(pText != null && 1 <= pText.length()){
			
			if(cFastScrollPrefixes == null){	
				// Splits the resource on semicolons and keeps the list in the static field, so
				// later calls ignore pContext.
				cFastScrollPrefixes = Arrays.asList(pContext.getString(R.string.fastscroll_stop_prefixes).split(";"));
			}
			
			if(1 <= cFastScrollPrefixes.size()){
				
				// Matching runs on the upper-cased text, so only prefixes that are upper case or
				// contain no letters can match.
				String lStr1 = pText.toUpperCase(Locale.getDefault());
					
				// Prefixes are tried once each, in list order, and strip cumulatively: with "THE "
				// then "A ", "The a team" becomes "TEAM" and gives 'T', but with the order
				// reversed only "THE " is stripped and the result is 'A'.
				for(int lCnt1 = 0; lCnt1 < cFastScrollPrefixes.size(); lCnt1++){ // BEGIN: for lCnt1
					String lStr2 = cFastScrollPrefixes.get(lCnt1);				
					if(lStr1.startsWith(lStr2)){ // if prefix found...
						lStr1 = lStr1.substring(lStr2.length());
					}
				} // END: for lCnt1
				
				if(1 <= pText.length()){
					// Leading spaces and punctuation are skipped, so "(hello" gives 'H'.
					for(int lCnt1 = 0; lCnt1 < lStr1.length(); lCnt1++){
						char lChar = lStr1.charAt(lCnt1);
						if(Character.isLetterOrDigit(lChar)){
							lResult = lChar;
							break;
						}
					}
				}
			}			
		}
		
		return lResult;
	}
}
