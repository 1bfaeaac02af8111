/*
 * Wraps a remote follow/lyrics web service: each public static API method builds a query string on
 * BASE_URL, fetches the response stream through WebURLRunner (or posts a file through Uploader),
 * and hands that stream to one XML parser. The parsers register android.sax listeners on an
 * element tree and then call doParse, which drives a SAX reader over the stream and always closes
 * it. Nested parser classes keep the item being built in instance fields, so start listeners
 * create it, child listeners fill it and end listeners add it to the result list. Network and read
 * failures surface as CommunicationException, and malformed XML as SAXException.
 */
package com.pelvazo.common.follow;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpPostWorker;
import com.pelvazo.common.http.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * All members are static or nested classes, so callers use the API methods without creating a
 * Connector.
 */
public class Connector {
	
	private static final String LOG_TAG = "TW::FollowAPI";
	/**
	 * Each API method appends a service name and its query string directly to this base.
	 */
	private static final String BASE_URL = "http://lyrics.service.example/api/services/";
	private static final String NAMESPACE = "";
	/**
	 * Date parsers build their own SimpleDateFormat from this 24-hour pattern on every parse call,
	 * and the result is read in the default time zone.
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Compared without regard to case, so "TRUE" and "True" both count as true.
	 */
	private static final String TRUE_TEXT = "true";
	
	// pluggable URL executor
	public interface urlRunner {
		/**
		 * Takes a complete URL and returns the open response body stream, which the caller must
		 * close.
		 */
		public InputStream executeURL(String url) throws CommunicationException, Exception;
	}
	
	/**
	 * Default runner used by executeURL: one URLConnection per call, and the connection is made
	 * when the body is requested.
	 */
	protected static class WebURLRunner implements urlRunner {

		public InputStream executeURL(String url) throws CommunicationException, Exception {

			Log.d(LOG_TAG, "exec url: " + url);
			URL theUrl;
			URLConnection connection;

			try {
				theUrl = new URL(url);
				connection = theUrl.openConnection();

			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "Bad url: " + url, e);
				// MalformedURLException is rethrown unchanged rather than wrapped, so callers see
				// it as a plain Exception.
				throw e;

			} catch (IOException e) {
				Log.e(LOG_TAG, "Can not open: " + url, e);
				// The cause is not attached here, unlike the read failure below.
				throw new CommunicationException("Can not open: " + url);
			}

			try {
				// Set before getInputStream, because that call is what connects and reads; setting
				// them afterwards would have no effect on this request.
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(10000);

				// For HTTP URLs an error status makes this throw, so a 404 ends up as a
				// CommunicationException instead of an XML body.
				InputStream dataIS = connection.getInputStream();

				return dataIS;

			} catch (IOException e) {
				Log.e(LOG_TAG, "Can not read from: " + url, e);
				throw new CommunicationException("Can not read from: " + url, e);
			}
		}
	};
	
	protected static class Uploader {
		
		/**
		 * Posts the file as one multipart part, runs the request on the shared executor, blocks
		 * until it finishes, and returns the response body stream for the caller to parse and
		 * close.
		 */
		public static InputStream upload(String targetUrl, File localFile) throws CommunicationException {
			
			final HttpPost post = new HttpPost(targetUrl);
			MultipartEntity multpartEntity = new MultipartEntity();
			// The server receives the file under the form field name "file".
			multpartEntity.addPart("file", new FileBody(localFile));
			post.setEntity(multpartEntity);

			try {
				final Callable<HttpResponse> runnable = new HttpPostWorker(post, null, HttpUtils.getThreadSafeClient());
				final Future<HttpResponse> future = ExecutorServiceFactory.getService().submit(runnable);
				// Blocks the calling thread until the worker completes; an exception thrown by the
				// worker arrives here wrapped by the Future.
				final HttpResponse resp = future.get();
				return resp.getEntity().getContent();
				
			} catch (Exception e) {
				// Any failure, including a null entity or interruption, is reported as one
				// CommunicationException with the cause attached.
				throw new CommunicationException("Error updating status", e);
			}
		}
		
		public static InputStream upload(String targetUrl, String localFilePath) throws CommunicationException {
			return upload(targetUrl, new File(localFilePath));
		}
		
		public static InputStream upload(String targetUrl, URI localFilePath) throws CommunicationException {
			// new File(URI) accepts only absolute file: URIs; any other URI throws
			// IllegalArgumentException before a request is made.
			return upload(targetUrl, new File(localFilePath));
		}
	}
	
	/*
	 * API
	 */
	
	public static class User {
		/**
		 * Filled from the uuid element text by the user-list and inbox parsers.
		 */
		public String uuid;
		public String handle;
	};
	
	public static class Song {
		public String title;
		public String artist;
		public String album;
		public String titleId;
		public String artistId;
		public String albumId;
	};

	public static class FollowUser extends User {
		/**
		 * Milliseconds since the epoch, parsed from follow_date with DATETIME_FORMAT.
		 */
		public long when;
	}
	
	public static class UserListSong extends Song {
		public String groupId; 
		/**
		 * Milliseconds since the epoch from date_time; stays 0 when that text cannot be parsed.
		 */
		public long when;
	}

	public static class UserTopListSong extends Song {
		public String groupId;
		/**
		 * Stays 0 when the rank text is not a plain integer.
		 */
		public int rank;
	}
	
	public static class InboxItem {
		/**
		 * Created eagerly so the inbox parser can set song fields as soon as the song element
		 * opens.
		 */
		public Song song = new Song();
		public List<SongUser> users = new ArrayList<SongUser>();
		/**
		 * True only when the song element's "new" attribute equals "true" ignoring case; a missing
		 * attribute gives false.
		 */
		public boolean isNew;
	}
	
	public static class SongUser extends User {
		/**
		 * Stays 0 when playCount is missing or not an integer, and the same holds for latitude and
		 * longitude as floats.
		 */
		public int playCnt;
		public float latitude;
		public float longitude;
		public String ip;
	}
	
	public static class SimpleResult {
		public String message;
		/**
		 * Defaults to false, so a reply with no text or an unparsable body reads as failure.
		 */
		public boolean success = false;
	}
	
	/**
	 * Returns the users following uuid; entries whose follow_date cannot be parsed are dropped by
	 * usersListParser.
	 */
	public static List<FollowUser> listFollowers(String uuid) throws CommunicationException, Exception {
		
		String qs = "getUserFollowersXML?uuid="+uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return new usersListParser().parse(dataIS);
	}
	
	/**
	 * Same reply format and parser as listFollowers, from the service that lists whom uuid
	 * follows.
	 */
	public static List<FollowUser> listFollowing(String uuid) throws CommunicationException, Exception {
		
		String qs = "getUserFollowingXML?uuid="+uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return new usersListParser().parse(dataIS);
	}
	
	/**
	 * The reply is a success element whose text says whether the follow was recorded and whose
	 * error attribute may carry a message.
	 */
	public static SimpleResult followUser(String my_uuid, String friend_uuid) throws CommunicationException, Exception {
		
		String qs = "setFollowerXML?uuid="+my_uuid+"&follow_uuid="+friend_uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return parsePlainReply(dataIS);
	}
	
	public static SimpleResult unfollowUser(String my_uuid, String follow_uuid) throws CommunicationException, Exception {
		
		String qs = "removeFollowerXML?uuid="+my_uuid+"&follow_uuid="+follow_uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return parsePlainReply(dataIS);
	}
	
	/**
	 * topAmount is sent as the max parameter; the list keeps the order of song elements in the
	 * reply.
	 */
	public static List<UserTopListSong> getTopSongs(String uuid, int topAmount) throws CommunicationException, Exception {
		
		String qs = "getUserTopSongsXML?max="+topAmount+"&uuid="+uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return new userTopSongsParser().parse(dataIS);
	}
	
	/**
	 * Each song element becomes an InboxItem holding every user element nested in it.
	 */
	public static List<InboxItem> getUserInbox(String uuid) throws CommunicationException, Exception {
		
		String qs = "getFollowerSongsXML?uuid="+uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return new songsInboxParser().parse(dataIS);
	}
	
	/**
	 * numToGet is sent as the limit parameter, and each song element becomes one UserListSong.
	 */
	public static List<UserListSong> getSongsPlayed(String uuid, int numToGet) throws CommunicationException, Exception {
		
		String qs = "getUserSongsXML?uuid="+uuid+"&limit="+numToGet;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return new userSongsParser().parse(dataIS);
	}
	
	/**
	 * Unlike the other calls this posts the file through Uploader, and the service answers in the
	 * same success format as follow requests.
	 */
	public static SimpleResult uploadAvatar(String uuid, String absolutePathName) throws FileNotFoundException, IOException, CommunicationException, Exception {
		
		String qs = "uploadThumbXML?user_uuid="+uuid;
		InputStream dataIS = Uploader.upload(BASE_URL + qs, absolutePathName);
		
		return parsePlainReply(dataIS);
	}
	
	/**
	 * Returns the thumbnail element's text, or an empty string when the element has no text.
	 */
	public static String getAvatarURL(String uuid) throws CommunicationException, Exception {
		
		String qs = "getUserThumbXML?uuid="+uuid;
		InputStream dataIS = executeURL(BASE_URL + qs);
		
		return parseThumbnail(dataIS);
	}
	
	/*
	 * PARSERS
	 */
	
	/*
	 * Mostly used to parse out a success/fail response
	 */
	protected static SimpleResult parsePlainReply(InputStream xmlStream) throws CommunicationException, Exception {
		
		// Parses a single root success element: the error attribute goes to message and the
		// element text decides success; for example a body of "True" gives success true, while
		// "yes" or an empty body gives false.
		final SimpleResult result = new SimpleResult();
		
		RootElement root = new RootElement(NAMESPACE, "success");
		
		// <success error="">
		root.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attrs) {
				// With no attributes message stays null; if other attributes exist but not error,
				// getValue also returns null.
				if (attrs.getLength() > 0) {
					result.message = attrs.getValue("error");
				}
			}
		});


		root.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
			
				// StringUtils.hasChars decides whether any text counts; otherwise success is set
				// false explicitly.
				if (StringUtils.hasChars(body)) {
					result.success = TRUE_TEXT.equalsIgnoreCase(body.toLowerCase());
				} else {
					result.success = false;
				}
			}
		});
		
		doParse(root, xmlStream);
		
		return result;
	}
	
	private static String parseThumbnail(InputStream xmlStream) throws CommunicationException, Exception {
		
		// Collected through a final StringBuilder because the anonymous listener cannot assign a
		// local variable.
		final StringBuilder result = new StringBuilder();
		
		RootElement root = new RootElement(NAMESPACE, "thumbnail");

		// <thumbnail>

		root.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				result.append(body);
			}
		});
		
		doParse(root, xmlStream);
		
		return result.toString();
	}
	
	/**
	 * Builds one UserListSong per song element under results; the song start listener must run
	 * first, because the child listeners write into the song object it creates.
	 */
	protected static class userSongsParser {

		/**
		 * Current song being filled; it is replaced at each song start, and the previous object is
		 * already in the result list.
		 */
		UserListSong song;

		/**
		 * Each element is looked up as a direct child, so date_time, artist, album and title count
		 * only inside song, and song only directly under results.
		 */
		public List<UserListSong> parse(InputStream xmlStream) throws CommunicationException, Exception {

			final SimpleDateFormat dtFormat = new SimpleDateFormat(DATETIME_FORMAT);
			final List<UserListSong> result = new ArrayList<UserListSong>();

			RootElement root = new RootElement(NAMESPACE, "results");
			Element song = root.getChild(NAMESPACE, "song");
			Element dtTime = song.getChild(NAMESPACE, "date_time");
			Element artist = song.getChild(NAMESPACE, "artist");
			Element album = song.getChild(NAMESPACE, "album");
			Element title = song.getChild(NAMESPACE, "title");

			// <song groupId="">
			song.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attrs) {
					// groupId comes from the song element's attribute and is null when absent.
					userSongsParser.this.song = new UserListSong();
					userSongsParser.this.song.groupId = attrs.getValue("groupId");
				}
			});

			// </song>
			song.setEndElementListener((new EndElementListener() {

				public void end() {
					// Added at the closing tag, after all child listeners have filled the object.
					result.add(userSongsParser.this.song);
				}
			}));

			// <date_time>
			dtTime.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					try {
						// A bad timestamp is logged and leaves when at 0, so the song is still
						// added.
						userSongsParser.this.song.when = stringTS2Long(body, dtFormat);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Could not parse timestamp from: [" + body + "] ");
					}
				}
			});

			// <title id="">The Song!</title>
			title.setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					userSongsParser.this.song.titleId = attrs.getValue("id");
				}
			});

			title.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					userSongsParser.this.song.title = body;
				}
			});

			// <artist id="">The Artist</artist>
			artist.setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					userSongsParser.this.song.artistId = attrs.getValue("id");
				}
			});

			artist.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					userSongsParser.this.song.artist = body;
				}
			});
			
			//
			// <album id="">The Album</album>
			//
			album.setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					userSongsParser.this.song.albumId = attrs.getValue("id");
				}
			});

			album.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					userSongsParser.this.song.album = body;
				}
			});

			// The listeners fire synchronously inside this call, so result is complete when it
			// returns.
			doParse(root, xmlStream);
			
			return result;
		}
	}

	/**
	 * Same structure as userSongsParser, but reads rank instead of date_time and keeps no album.
	 */
	protected static class userTopSongsParser {
		
		/**
		 * Current song, replaced at each song start.
		 */
		UserTopListSong song;
		
		public List<UserTopListSong> parse(InputStream xmlStream) throws CommunicationException, Exception {

			final List<UserTopListSong> result = new ArrayList<UserTopListSong>();

			RootElement root = new RootElement(NAMESPACE, "results");
			Element song = root.getChild(NAMESPACE, "song");
			Element rank = song.getChild(NAMESPACE, "rank");
			Element artist = song.getChild(NAMESPACE, "artist");
			Element title = song.getChild(NAMESPACE, "title");

			// <song groupId="">
			song.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attrs) {
					userTopSongsParser.this.song = new UserTopListSong();
					userTopSongsParser.this.song.groupId = attrs.getValue("groupId");
				}
			});

			// </song>
			song.setEndElementListener((new EndElementListener() {

				public void end() {
					result.add(userTopSongsParser.this.song);
				}
			}));

			// <rank>
			rank.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					try {
						// Integer.parseInt accepts only an optional sign and digits, so "3" gives
						// 3 while " 3" or "3.0" logs an error and leaves rank 0.
						userTopSongsParser.this.song.rank = Integer.parseInt(body);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Could not parse rank from: [" + body + "] ");
					}
				}
			});

			// <title id="">The Song!</title>
			title.setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					userTopSongsParser.this.song.titleId = attrs.getValue("id");
				}
			});

			title.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					userTopSongsParser.this.song.title = body;
				}
			});
			
			//
			// <artist id="">The Artist</artist>
			//
			artist.setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					userTopSongsParser.this.song.artistId = attrs.getValue("id");
				}
			});

			artist.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					userTopSongsParser.this.song.artist = body;
				}
			});

			doParse(root, xmlStream);
			
			return result;
		}
	}

	/**
	 * Builds two levels: an InboxItem for each song and a SongUser for each user inside it, with
	 * each level created at its start tag and attached at its end tag.
	 */
	protected static class songsInboxParser {
		
		/**
		 * Item for the song element currently open.
		 */
		InboxItem item;
		/**
		 * User currently open; its end listener adds it to the current item, so users must appear
		 * inside a song element.
		 */
		SongUser user;
		
		public List<InboxItem> parse(InputStream xmlStream) throws CommunicationException, Exception {

			final List<InboxItem> result = new ArrayList<InboxItem>();

			RootElement root = new RootElement(NAMESPACE, "results");
			Element song = root.getChild(NAMESPACE, "song");
			Element title = song.getChild(NAMESPACE, "title");
			Element artist = song.getChild(NAMESPACE, "artist");
			Element user = song.getChild(NAMESPACE, "user");
			Element uuid = user.getChild(NAMESPACE, "uuid");
			Element handle = user.getChild(NAMESPACE, "handle");
			Element count = user.getChild(NAMESPACE, "playCount");
			Element latitude = user.getChild(NAMESPACE, "latitude");
			Element longitude = user.getChild(NAMESPACE, "longitude");
			Element ipAddr = user.getChild(NAMESPACE, "ip_address");

			song.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attrs) {
					songsInboxParser.this.item = new InboxItem();
					// equalsIgnoreCase returns false for a null argument, so a missing "new"
					// attribute is not an error.
					songsInboxParser.this.item.isNew = TRUE_TEXT.equalsIgnoreCase(attrs.getValue("new"));
				}
			});

			song.setEndElementListener((new EndElementListener() {

				public void end() {
					result.add(songsInboxParser.this.item);
				}
			}));

			title.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					songsInboxParser.this.item.song.title = body;
				}
			});

			artist.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					songsInboxParser.this.item.song.artist = body;
				}
			});

			user.setStartElementListener(new StartElementListener() {

				public void start(Attributes attrs) {
					// Fresh object per user element, so values never carry over from the previous
					// user.
					songsInboxParser.this.user = new SongUser();
				}
			});

			user.setEndElementListener(new EndElementListener() {

				public void end() {
					// Users are attached in document order to the item opened by the enclosing
					// song.
					songsInboxParser.this.item.users.add(songsInboxParser.this.user);
				}
			});

			uuid.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					songsInboxParser.this.user.uuid = body;

				}
			});

			handle.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					songsInboxParser.this.user.handle = body;
				}
			});

			count.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					try {
						// Parse failures are logged and the field keeps its default of 0.
						songsInboxParser.this.user.playCnt = Integer.parseInt(body);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Could not parse play count from: [" + body + "] ");

					}
				}
			});

			latitude.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					try {
						songsInboxParser.this.user.latitude = Float.parseFloat(body);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Could not parse latitude from: [" + body + "] ");

					}
				}
			});

			longitude.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					try {
						songsInboxParser.this.user.longitude = Float.parseFloat(body);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Could not parse longitude from: [" + body + "] ");

					}
				}
			});

			ipAddr.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					songsInboxParser.this.user.ip = body;
				}
			});

			doParse(root, xmlStream);
			
			return result;
		}
	}
	
	/**
	 * Unlike the other parsers, collects plain strings while a user element is open and builds the
	 * FollowUser only at its end tag.
	 */
	protected static class usersListParser {
		
		/**
		 * Raw follow_date text, converted to milliseconds when the user element closes.
		 */
		String when;
		String uuid;
		String handle;

		public List<FollowUser> parse(InputStream xmlStream) throws CommunicationException, Exception {

			final SimpleDateFormat dtFormat = new SimpleDateFormat(DATETIME_FORMAT);
			final List<FollowUser> result = new ArrayList<FollowUser>();

			RootElement root = new RootElement(NAMESPACE, "results");
			Element user = root.getChild(NAMESPACE, "user");
			Element uuidE = user.getChild(NAMESPACE, "uuid");
			Element handleE = user.getChild(NAMESPACE, "handle");
			Element whenE = user.getChild(NAMESPACE, "follow_date");

			user.setStartElementListener(new StartElementListener() {

				public void start(Attributes attrs) {
					// Resets all three values at each user start, so a user lacking an element
					// gets an empty string instead of the previous user's value.
					usersListParser.this.when = "";
					usersListParser.this.handle = "";
					usersListParser.this.uuid = "";
				}
			});

			user.setEndElementListener(new EndElementListener() {

				public void end() {
					FollowUser user = new FollowUser();
					user.handle = usersListParser.this.handle;
					user.uuid = usersListParser.this.uuid;

					try {
						// An empty or malformed follow_date makes the parse throw; the early
						// return then leaves this user out of the result.
						user.when = stringTS2Long(usersListParser.this.when, dtFormat);
					} catch (Exception e) {
						Log.d(LOG_TAG, "Could not parse datetime from: " + usersListParser.this.when);
						return;
					}

					result.add(user);
				}
			});

			uuidE.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {
					usersListParser.this.uuid = body;
				}
			});

			handleE.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					usersListParser.this.handle = body;
				}
			});

			whenE.setEndTextElementListener(new EndTextElementListener() {

				public void end(String body) {

					usersListParser.this.when = body;
				}
			});

			doParse(root, xmlStream);
			
			return result;
		}
	}
	
	/**
	 * Runs the SAX reader over the stream with root's content handler, which dispatches to the
	 * listeners registered on the element tree; the stream is closed in every case.
	 */
	protected static void doParse(RootElement root, InputStream xmlStream) throws CommunicationException, SAXException {
		try {
			// Sets a JVM-wide system property so XMLReaderFactory creates the XmlPull SAX2 driver;
			// the property stays set for later readers in the process.
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(root.getContentHandler());

			InputSource src = new InputSource(xmlStream);

			reader.parse(src); // Parse XML
			
		} catch (SAXException sx) {
			
			try {
				// Reads whatever is left in the stream after the failure point so the log shows
				// the remaining data.
				String s = StringUtils.slurp(xmlStream);
				Log.e(LOG_TAG, "can not parse data: " + s, sx);
				
			} catch (Exception x) {
				Log.e(LOG_TAG, "can not parse data at all", sx);
				Log.e(LOG_TAG, "can not parse data at all ", x);
			}

			// The original SAXException is rethrown after logging, whether or not the stream could
			// be read.
			throw sx;

		} catch (IOException iox) {
			Log.e(LOG_TAG, "Can not read data to parse it.", iox);
			throw new CommunicationException("Can not read data.", iox);
		} finally {
			try {
				// Runs after success and after both failure paths, so callers never close the
				// stream themselves.
				xmlStream.close();
			} catch (IOException closeEx) {
				Log.e(LOG_TAG, "Can not close data stream.", closeEx);
			}
		}

	}
	
	/**
	 * Returns epoch milliseconds; ParseException is left to the caller, and each caller catches it
	 * and logs it.
	 */
	protected static long stringTS2Long(String date, DateFormat format) throws ParseException {
		
		return format.parse(date).getTime();
	}
	
	/**
	 * Uses a new WebURLRunner on each call; the runner keeps no state between requests.
	 */
	private static InputStream executeURL(String url) throws Exception {

		WebURLRunner runner = new WebURLRunner();

		return runner.executeURL(url);
	}
}
