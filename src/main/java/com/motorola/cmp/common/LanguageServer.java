/*
 * Fetches and caches the list of lyric languages that a web service supports for the phone's
 * locale, and stores a chosen default language in shared preferences. getInstance hands out one
 * shared object. On first use, getLanguages fills the cache through refreshLanguagesFromServer,
 * which builds the request URL, downloads XML with fetchXml and doGet, and parses it. A
 * native-language entry with an empty code is put at the head of any parsed list, and it is
 * returned alone when the download or parse yields nothing. hasLauguages drops the cache when the
 * device language differs from the one recorded at the last successful getLanguages.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.cmp.R;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LanguageServer {
	private static final String SERVICE_URL = "http://lyrics.example/lyricsservice/services/getSupportedLanguages?llang=";
	private static final String COMM_FAIL_MSG="Communication error, server response code: ";
	public static String PREFS_DEFAULT_LANGUAGE_CODE="defaultLanguageCode";
	public static String PREFS_DEFAULT_LANGUAGE_DESC="defaultLanguageDesc";
	
	private final HttpClient client;
	/**
	 * Device language that the cached list belongs to; hasLauguages compares it with the current
	 * locale.
	 */
	private String mLanguage; 
	
	LanguageDataParser parser;
	
	ArrayList<Language> mLanguages;
	/**
	 * Holds only the native-language entry and is returned by getLanguages whenever mLanguages is
	 * null.
	 */
	ArrayList<Language> mDefaultLanguages;
	
	private static LanguageServer instance = null;
	
	protected LanguageServer(Context ctx) {
		client = new DefaultHttpClient();
		mLanguage = Locale.getDefault().getLanguage();
		parser = new LanguageDataParser();
		mLanguages=null;
		mDefaultLanguages=new ArrayList<Language>();
		mDefaultLanguages.add(new Language(ctx.getString(R.string.songs_native_lang),""));
	}
	
	/**
	 * Only the Context passed on the first call is used to build the single instance; later calls
	 * ignore their Context.
	 */
	public static LanguageServer getInstance(Context ctx) {
		if(instance == null) {
			instance = new LanguageServer(ctx);
		}
		return instance;
	}
	
	/**
	 * Both stored values must have characters, otherwise the native-language entry with an empty
	 * code is returned. Shares the "PelvaZoPrefsFile" store with setDefaultLanguage.
	 */
	public static Language getDefaultLanguage(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
		String code=settings.getString(PREFS_DEFAULT_LANGUAGE_CODE, null);
		String desc=settings.getString(PREFS_DEFAULT_LANGUAGE_DESC, null);
		if (!StringUtils.hasChars(code) || !StringUtils.hasChars(desc)) {
			// return default value
			return new Language(ctx.getString(R.string.songs_native_lang),"");
		}
		return new Language(desc,code);
	}
	
	public void setDefaultLanguage(Context ctx, Language value) {
		SharedPreferences settings = ctx.getSharedPreferences("PelvaZoPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_DEFAULT_LANGUAGE_CODE, value.languageCode);
		editor.putString(PREFS_DEFAULT_LANGUAGE_DESC, value.languageDescription);
		editor.commit();
	}	
	
	/**
	 * True only when a list is cached and the device language is unchanged; a changed language
	 * also clears the cache, so the next getLanguages call fetches again.
	 */
	public boolean hasLauguages() {
		boolean returnValue = false;
		// check if phone language has changed
		if (mLanguage.equals(Locale.getDefault().getLanguage())) {
            returnValue = (mLanguages != null);
		} else {
			mLanguages=null;
		}
		
		return returnValue;
	}
	
	public Language[] getLanguages(Context ctx) {
		if (mLanguages == null) {
			try {
				refreshLanguagesFromServer(ctx);
			} catch (CommunicationException e) {
				mLanguages = null;
			}
		}
		if (mLanguages == null) {
			return mDefaultLanguages.toArray(new Language[0]);
		} else {
			// Recorded only when a list was obtained, so a failed fetch leaves the old language
			// for hasLauguages to compare against.
			mLanguage = Locale.getDefault().getLanguage();
			return mLanguages.toArray(new Language[0]);
		}
	}
	
	public void refreshLanguagesFromServer(Context ctx) throws CommunicationException {
		String languageAPI;
		
		// Cleared first so that a failure below leaves no stale list behind.
		mLanguages=null;
		// For a locale of en_US the request ends in ?llang=en&country=US.
		languageAPI = SERVICE_URL + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry();
		String xml = fetchXml(new HttpGet(languageAPI));
		// fetchXml returns null after an I/O, HTTP or interrupt error, so those failures also end
		// in this exception.
		if(!StringUtilsExtended.hasChars(xml)) {
			throw new CommunicationException();
		}
		mLanguages = parser.parse(xml);
		// If the parser returns null, mLanguages stays null and getLanguages falls back to the
		// default list.
		if(mLanguages != null)  {
			mLanguages.add(0,new Language(ctx.getString(R.string.songs_native_lang),""));
		}
	}
	
	/**
	 * A CommunicationException from doGet for a non-200 status is not caught here and passes to
	 * the caller; the other listed failures are logged and become null.
	 */
	private String fetchXml(HttpGet getMethod) throws CommunicationException {
        try{
			return doGet(getMethod);
        }catch(IOException ex){
            com.pelvazo.common.Log.e("PelvaZo", "Error fetching languages", ex);
        }catch(HttpException ex){
            com.pelvazo.common.Log.e("PelvaZo", "Error fetching languages", ex);
        } catch (InterruptedException e) {
        	com.pelvazo.common.Log.e("PelvaZo", "Error fetching languages", e);
        }
        return null;
	}	
	
	private String doGet(HttpGet method) throws IOException, HttpException, InterruptedException, CommunicationException {
		HttpResponse resp = client.execute(method);
		final int responseCode = resp.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			throw new CommunicationException(COMM_FAIL_MSG+responseCode);
		}
		return EntityUtils.toString(resp.getEntity());
	} 	
}
