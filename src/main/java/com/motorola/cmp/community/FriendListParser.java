/*
 * Fetches a user's friend data as XML over HTTP and turns it into Friend objects. getFriends
 * appends the URL-encoded id to a fixed query address and binds SAX listeners to
 * users/user/friend_ids/friend. The start of each friend element appends a new Friend, and each
 * child's end-text listener fills in the most recently appended one. The list is an instance field
 * that is never cleared, so repeated calls on one instance return earlier results as well. SAX and
 * IO failures are rethrown as CommunicationException.
 */
package com.motorola.cmp.community;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.community.Friend;
import com.pelvazo.common.exception.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class is responsible for talking to the API and getting the friend info
 * 
 */
public class FriendListParser
{
    /**
     * Filled only by the listeners in getFriends; the last element is always the friend whose
     * element is currently open.
     */
    private List<Friend> friends = new ArrayList<Friend>();

    private static final String NAMESPACE = "";

    /**
     * The query ends with "idList=", so the encoded id is appended directly as that parameter's
     * value.
     */
    private static final String API_URL = "http://lyrics.pelvazo.com/pelvazo/services/getUserDataXML?getFriendShoutwallInfo=true&idList=";

    /**
     * Runs the api, parses the results, and returns the friend list.
     * 
     * @return The list of friends parsed, or null if no friends are found
     * @throws CommunicationException
     */
    public Friend[] getFriends(String uuid) throws CommunicationException
    {
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        RootElement root = new RootElement(NAMESPACE, "users");
        Element user = root.getChild(NAMESPACE, "user");
        Element friend_ids = user.getChild(NAMESPACE, "friend_ids");
        Element friend = friend_ids.getChild(NAMESPACE, "friend");

        // Fill in the friend members
        Element handle = friend.getChild(NAMESPACE, "handle");
        Element thumb = friend.getChild(NAMESPACE, "thumbnail");
        // now_playing, artist, album and title are matched as direct children of friend, siblings
        // of handle, not nested inside now_playing.
        Element now_playing = friend.getChild(NAMESPACE, "now_playing");
        Element artist = friend.getChild(NAMESPACE, "artist");
        Element album = friend.getChild(NAMESPACE, "album");
        Element title = friend.getChild(NAMESPACE, "title");
        friend.setStartElementListener(new StartElementListener()
        {
            public void start(Attributes attributes)
            {
                // A start event comes before any child's end event, so friends.get(friends.size()
                // - 1) in the child listeners always refers to this new Friend.
                friends.add(new Friend());
            }
        });

        // handle
        handle.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                friends.get(friends.size() - 1).handle = body;
            }
        });

        thumb.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                friends.get(friends.size() - 1).thumbnail_url = body;
            }
        });

        now_playing.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                // Case-insensitive match: "TRUE" or "True" gives true; any other text, including
                // an empty body, gives false.
                friends.get(friends.size() - 1).cur_playing = body.toLowerCase().equals("true");
            }
        });

        artist.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                friends.get(friends.size() - 1).cur_artist = body;
            }
        });

        album.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                friends.get(friends.size() - 1).cur_album = body;
            }
        });

        title.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                friends.get(friends.size() - 1).cur_title = body;
            }
        });

        try
        {
            // Form-encodes the id as UTF-8, so a space becomes "+" and "&" becomes "%26", keeping
            // the id from breaking the query string.
            String api = API_URL + URLEncoder.encode(uuid, "UTF-8");
            URL url = new URL(api);
            Log.v("PelvaZo", "Fetching friend list: " + url.toString());

            URLConnection conn = url.openConnection();
            // Timeouts are in milliseconds: 15 s between reads and 10 s to connect. A timeout
            // raises an IOException and is rethrown as CommunicationException below.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);

            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(root.getContentHandler());
            InputStream in = conn.getInputStream();
            try
            {
                reader.parse(new InputSource(in));
            }
            finally
            {
                // Closes the stream even when parsing throws, before the exception reaches the
                // catch blocks.
                in.close();
            }
            Log.v("PelvaZo", "Fetched " + friends.size() + " friends.");
        }
        catch (SAXException e)
        {
            throw new CommunicationException("SAXException: ", e);
        }
        catch (IOException e)
        {
            throw new CommunicationException("IOException: ", e);
        }

        // Returns null rather than an empty array when no friend elements were parsed, so callers
        // must check for null.
        return friends.size() > 0 ? friends.toArray(new Friend[friends.size()]) : null;
    }
}
