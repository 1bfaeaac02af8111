/*
 * Holds one parsed result; duration stays 0 if absent or unparseable.
 */
package com.motorola.cmp.radio.personal;

public class ResultEntry {
	public String displayName;
    public String artist;
    public String album;
    public String title;
    public String path;
    public int duration;
}
