// Stands in for the app's status service over https (lyrics.lyricsvc.example/lyricsvc/services/:
// sendUpdateXML posts a song status to a social network for an app user, addFollowerXML follows the
// app's account there) and for the social network's sign-in page the app opens in its web view
// (lyrics.example/services/app/twitter.php), which ends at .../twitter_auth?token=..&token_secret=..
// with a token pair it issues. The status service takes only those pairs, for a user the user
// service knows, and keeps the statuses posted and the followers in memory. Replies
// <response>N</response>: 0 done, 1 bad credentials, 2 not authorised, 3 not sent, 4 already following.
package host.stubs;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatusService {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>(); // token -> secret
    private static final List<Map<String, String>> POSTED = new CopyOnWriteArrayList<>();
    private static final Set<String> FOLLOWERS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StatusService() {}

    static void install() {
        StubServer.route("lyrics.example", "/services/app/twitter.php", "text/html", p -> {
            String token = new BigInteger(80, RANDOM).toString(16), secret = new BigInteger(160, RANDOM).toString(16);
            TOKENS.put(token, secret);
            String done = "https://lyrics.example/services/app/twitter_auth?token=" + token + "&token_secret=" + secret;
            return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + done + "\"></head>"
                    + "<body><a href=\"" + done + "\">Continue</a></body></html>";
        });
        StubServer.route("lyrics.example", "/services/app/twitter_auth", "text/html", p -> "<html><body>Signed in.</body></html>");
        StubServer.route("lyrics.lyricsvc.example", "/lyricsvc/services/sendUpdateXML", "text/xml", p -> {
            int code = signedIn(p.get("network"), p.get("token"), p.get("token_secret"));
            if (code == 0 && !StubServer.knowsUser(p.get("user"))) code = 2;
            if (code == 0 && (p.get("status") == null || p.get("status").trim().isEmpty())) code = 3;
            if (code == 0) {
                Map<String, String> status = new HashMap<>();
                for (String k : new String[] {"network", "status", "artist", "title", "album", "user", "device"}) status.put(k, p.get(k));
                POSTED.add(status);
            }
            return "<response>" + code + "</response>";
        });
        StubServer.route("lyrics.lyricsvc.example", "/lyricsvc/services/addFollowerXML", "text/xml", p -> {
            int code = signedIn(p.get("network"), p.get("nuser"), p.get("npass"));
            if (code == 0 && !FOLLOWERS.add(p.get("network") + " " + p.get("nuser"))) code = 4;
            return "<response>" + code + "</response>";
        });
    }

    /** 0 for a token pair the sign-in page issued (the only network is "twitter"), else 1. */
    private static int signedIn(String network, String token, String secret) {
        return "twitter".equals(network) && token != null && secret != null && secret.equals(TOKENS.get(token)) ? 0 : 1;
    }

    /** The statuses posted so far (network, status, artist, title, album, user, device), oldest first. */
    public static List<Map<String, String>> posted() {
        return POSTED;
    }
}
