package com.motorola.cmp.common;

import android.content.Context;

import com.motorola.cmp.R;
import com.pelvazo.common.model.Song;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 	ParserPLS
 * 	
 * 	Parses PLS playlist files: entries named File1..FileN, Title1..TitleN and Length1..LengthN,
 * 	where a file may be a local path or an http link to a stream.
 */
public class ParserPLS {
	private final Context mContext;

	private final Pattern mFindNumberPattern;
	
	/**
	 * Keyed by the entry number from the file, so File3, Title3 and Length3 fill the same Song in
	 * whatever order they appear.
	 */
	private final LinkedHashMap<Integer, Song> songs;
		
	public ParserPLS(Context ctx) 
	{
		this.songs = new LinkedHashMap<Integer, Song>();
		mContext = ctx;
		
		// Group 2 is the entry number and group 3 is everything after the first '=', e.g.
		// "Title2=Foo=Bar" gives 2 and "Foo=Bar".
		mFindNumberPattern = Pattern.compile("^(File|Length|Title)(\\d+)=(.*)");
	}
	
	/**
	 * 	parse	The parse function does all the work afterwards
	 * 	@param	is the stream to read the playlist from
	 * 	@return	the loaded song meta into a song record objects
	 */
	public Song[] parse(InputStream is)
	{
		try {
			BufferedReader buffIn = new BufferedReader(new InputStreamReader(is));
			String strLine;
			
			while ((strLine = buffIn.readLine()) != null) {
				// A file that we've stored a location for
				if(strLine.startsWith("File")) {
					Matcher m = mFindNumberPattern.matcher(strLine);
					  if (!m.find()) continue;
					 Song song = getSongAtIndex(Integer.valueOf(m.group(2)));
					 song.path = m.group(3);
					 // An http path marks the song as a stream by setting bit 0x2 in song_type.
					 if (song.path.startsWith("http://"))
						 song.song_type = song.song_type | 2;
				}
				else if (strLine.startsWith("Version")) {
					// Ignore
				}
				else if(strLine.startsWith("Title")) {
					Matcher m = mFindNumberPattern.matcher(strLine);
					 if (!m.find()) continue;
					Song song = getSongAtIndex(Integer.valueOf(m.group(2)));
					song.title = m.group(3);
				}
				else if (strLine.startsWith("Length")) {
					Matcher m = mFindNumberPattern.matcher(strLine);
					 if (!m.find()) continue;
					 Song song = getSongAtIndex(Integer.valueOf(m.group(2)));
					 // This compares only the text between the first and second '='. A value of -1
					 // sets bit 0x10.
					 if ("-1".equals(strLine.split("=", -1)[1])) {
					 	song.song_type = song.song_type | 0x10;
					 }
				}
			}
			
			
		} catch (IOException e) {
			// An IO error stops reading, but the entries parsed so far are still returned.
			com.pelvazo.common.Log.e(mContext.getString(R.string.app_name), "Exception parsing pls", e);
		}
		
		Song[] songList = new Song[songs.size()];
		int i = 0;
		// TreeMap orders entries numerically, so File10 follows File2, and gaps in numbering close
		// up. Empty input gives an empty array.
		for(Map.Entry<Integer, Song> song : new TreeMap<Integer, Song>(songs).entrySet()) {
			songList[i++] = song.getValue();
		}
		
		return songList;
	}
	
	private Song getSongAtIndex(int index) {
		Integer key = new Integer(index);
		Song s;
		if (songs.containsKey(key)) {
			s = songs.get(key);
		} 
		else {
			s = new Song();
			songs.put(key, s);
		}
		
		return s;
	}

}
