// Stands in for the song report service (https://lyrics.app-service.example/services/getInfo): the
// player reports each song it plays (artist, album, title, tc = position in ms, device, lyrics 0|1,
// lat/long when known, user). Reports naming a user the user service knows are kept in memory; the
// app ignores the reply.
package host.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SongInfoService {

    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    private SongInfoService() {}

    static void install() {
        StubServer.route("lyrics.app-service.example", "/services/getInfo", "text/plain", p -> {
            if (!StubServer.knowsUser(p.get("user"))) return "unknown user";
            if (p.get("title") == null && p.get("artist") == null) return "artist or title is required";
            REPORTS.add(new HashMap<>(p));
            return "OK";
        });
    }

    /** The reports kept so far, oldest first, each with the parameters it was sent with. */
    public static List<Map<String, String>> reports() {
        return REPORTS;
    }
}
