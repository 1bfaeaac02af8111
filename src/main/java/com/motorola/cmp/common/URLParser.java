/*
 * Parses the query string of a URL into this map, decoding each value, but not each key, as UTF-8.
 */
package com.motorola.cmp.common;

import java.net.URLDecoder;
import java.util.HashMap;

public class URLParser extends HashMap<String, String>{
    
    public URLParser(String url){
        super();
        
        if (url != null && url.length() > 0 && url.contains("?")) {
            String[] urlParts = url.split("\\?");
            // Only the text between the first and second '?' is used; a URL ending in '?' yields
            // no second part.
            String q = urlParts.length > 1 ? urlParts[1] : null;
            if (q != null && q.length() > 0) {
                final String pairs[] = q.split("&");
                for (String pair : pairs) {
                    // A pair without '=' throws on kv[1] and is skipped; from "a=1=2" only "1" is
                    // kept, and a repeated key keeps its last value.
                    String[] kv = pair.split("=");
                    try {
                        put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                    } catch (Exception e) {
                        // malformed pairs are skipped
                    }
                }
            }
        }
        
    }
}
