// Stands in for the app's community services, from the data in stubs/host/community/community.txt:
// the song charts by week and country (lyrics.service.example getTop50VideoXML.php), the country
// list (lyrics.musicportal.example), the top artists of a country (lyrics.songdata.example
// getTop50VideoXML type=artists), an artist's top songs and the hot playlists with their songs
// (lyrics.service.example), the song search by artist and title and the lyric phrase search, both
// paged (lyrics.songdata.example), a user's friends and what they play (lyrics.pelvazo.com, the
// user found by the uuid the user service gave out), the music map's blips within a radius of a
// place, optionally of one song (lyrics.service.example getLocal), and the users' avatars.
package host.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class CommunityService {

    private static final File DIR = new File("stubs/host/community").getAbsoluteFile();
    private static final String AVATARS = "http://lyrics.pelvazo.com/pelvazo/avatars/";
    private static final Map<String, List<String[]>> DATA = new LinkedHashMap<>();

    private CommunityService() {}

    public static void install() {
        DATA.clear();
        for (String line : StubServer.lines(new File(DIR, "community.txt"))) {
            String[] f = line.split("\t");
            DATA.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        StubServer.route("lyrics.musicportal.example", "/portal/services/getCountriesXML", "text/xml", p -> countries());
        StubServer.route("lyrics.service.example", "/app/services/getTop50VideoXML.php", "text/xml", CommunityService::top50);
        StubServer.route("lyrics.songdata.example", "/lyricsvc/services/getTop50VideoXML", "text/xml", CommunityService::topArtists);
        StubServer.route("lyrics.service.example", "/app/services/getArtistTop50XML", "text/xml", p -> videos("song",
                rank(s -> s[1].equalsIgnoreCase(p.get("artist")), null), 0, 50));
        StubServer.route("lyrics.service.example", "/app/services/getHotPlaylistsXML", "text/xml", CommunityService::playlists);
        StubServer.route("lyrics.songdata.example", "/lyricsvc/services/muze_music_search", "text/xml", CommunityService::songSearch);
        StubServer.route("lyrics.songdata.example", "/lyricsvc/services/lyric_search.php", "text/xml", CommunityService::phraseSearch);
        StubServer.route("lyrics.pelvazo.com", "/pelvazo/services/getUserDataXML", "text/xml", CommunityService::friends);
        StubServer.route("lyrics.service.example", "/maps/services/getLocal", "text/xml", CommunityService::blips);
        for (String[] u : rows("user")) {
            StubServer.route("lyrics.pelvazo.com", "/pelvazo/avatars/" + u[1] + ".png", "image/png",
                    p -> new String(Files.readAllBytes(new File(DIR, "avatar.png").toPath()), StandardCharsets.ISO_8859_1));
        }
    }

    private static List<String[]> rows(String kind) {
        return DATA.getOrDefault(kind, new ArrayList<>());
    }

    private static String countries() {
        StringBuilder out = new StringBuilder("<countries>");
        for (String[] c : rows("country")) out.append("<country>").append(el("code", c[1])).append(el("name", c[2])).append("</country>");
        return out.append("</countries>").toString();
    }

    /** A song's plays in a country, or in all of them for a null country. */
    private static int plays(String[] song, String country) {
        int n = 0;
        for (String cp : song[5].split(",")) {
            String[] kv = cp.split("=");
            if (country == null || kv[0].equalsIgnoreCase(country)) n += Integer.parseInt(kv[1]);
        }
        return n;
    }

    /** The songs that pass the filter and were played in the country, most played first. */
    private static List<String[]> rank(Predicate<String[]> filter, String country) {
        List<String[]> out = new ArrayList<>();
        for (String[] s : rows("song")) if (filter.test(s) && plays(s, country) > 0) out.add(s);
        out.sort(Comparator.comparingInt((String[] s) -> -plays(s, country)));
        return out;
    }

    /** Songs as videos: item tag as the parser's feed names it, from index start, at most max. */
    private static String videos(String item, List<String[]> songs, int start, int max) {
        String artistTag = item.equals("results") ? "searchArtist" : "artist";
        StringBuilder out = new StringBuilder("<results>");
        for (int i = start; i < songs.size() && i < start + max; i++) {
            String[] s = songs.get(i);
            out.append('<').append(item).append('>').append(el("title", s[1] + " - " + s[2])).append(el(artistTag, s[1]))
                    .append(el("searchTitle", s[2])).append(el("video_id", s[4])).append("</").append(item).append('>');
        }
        return out.append("</results>").toString();
    }

    /** The week's chart, of one country if asked, ranks min to max. */
    private static String top50(Map<String, String> p) {
        int min = Integer.parseInt(p.getOrDefault("min", "1")), max = Integer.parseInt(p.getOrDefault("max", "50"));
        return videos("results", rank(s -> true, p.get("country")), min - 1, max - min + 1);
    }

    /** The artists of a country, by the plays of all their songs there. */
    private static String topArtists(Map<String, String> p) {
        Map<String, Integer> artists = new LinkedHashMap<>();
        for (String[] s : rank(s -> true, p.get("country"))) artists.merge(s[1], plays(s, p.get("country")), Integer::sum);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(artists.entrySet());
        ranked.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
        StringBuilder out = new StringBuilder("<results>");
        for (int i = 0; i < ranked.size() && i < 50; i++) {
            out.append("<results>").append(el("rank", String.valueOf(i + 1))).append(el("searchArtist", ranked.get(i).getKey())).append("</results>");
        }
        return out.append("</results>").toString();
    }

    /** With a playlistId, that playlist's songs; without, the list of playlists. */
    private static String playlists(Map<String, String> p) {
        String id = p.get("playlistId");
        if (id == null) {
            StringBuilder out = new StringBuilder("<results>");
            for (String[] l : rows("playlist")) out.append("<playlist>").append(el("playlistId", l[1])).append(el("playlistName", l[2])).append("</playlist>");
            return out.append("</results>").toString();
        }
        List<String[]> songs = new ArrayList<>();
        for (String[] l : rows("playlist")) {
            if (!l[1].equals(id)) continue;
            for (String video : l[3].split(",")) for (String[] s : rows("song")) if (s[4].equals(video)) songs.add(s);
        }
        return videos("item", songs, 0, songs.size());
    }

    private static int page(Map<String, String> p, String name, int none) {
        return p.containsKey(name) ? Integer.parseInt(p.get(name)) : none;
    }

    /** Songs whose artist and title hold the given parts; "start" is the page number. */
    private static String songSearch(Map<String, String> p) {
        List<String[]> found = new ArrayList<>();
        for (String[] s : rows("song")) if (holds(s[1], p.get("artist")) && holds(s[2], p.get("title"))) found.add(s);
        int limit = page(p, "limit", 50), from = page(p, "start", 0) * limit;
        StringBuilder out = new StringBuilder("<results>").append(el("more_results", String.valueOf(found.size() > from + limit)));
        for (int i = from; i < found.size() && i < from + limit; i++) {
            String[] s = found.get(i);
            out.append("<result>").append(el("title", s[2])).append(el("album", s[3])).append(el("artist", s[1])).append("</result>");
        }
        return out.append("</results>").toString();
    }

    /** Lyric lines that hold the phrase, one result a line; "start" is the page number. */
    private static String phraseSearch(Map<String, String> p) {
        String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        List<String[]> songs = rows("song");
        for (int id = 0; id < songs.size() && !q.isEmpty(); id++) {
            String[] s = songs.get(id);
            if (s.length < 7) continue;
            String[] lines = s[6].split(" / ");
            for (int n = 0; n < lines.length; n++) {
                int count = lines[n].split(java.util.regex.Pattern.quote(q), -1).length - 1;
                if (count == 0) continue;
                found.add("<result>" + el("title", s[2]) + el("album", s[3]) + el("artist", s[1]) + el("song_id", String.valueOf(id + 1))
                        + el("full_line", lines[n]) + el("lyricGroupId", String.valueOf(id + 1)) + el("lyricLineId", String.valueOf(n + 1))
                        + el("occurrence_count", String.valueOf(count)) + "</result>");
            }
        }
        int limit = page(p, "limit", 50), from = page(p, "start", 0) * limit;
        StringBuilder out = new StringBuilder("<results totalResults=\"" + found.size() + "\">");
        for (int i = from; i < found.size() && i < from + limit; i++) out.append(found.get(i));
        return out.append("</results>").toString();
    }

    /** The friends of the user with this uuid (none for an unknown one), with what each is playing. */
    private static String friends(Map<String, String> p) {
        String handle = StubServer.handleOf(p.get("idList"));
        StringBuilder out = new StringBuilder("<users><user><friend_ids>");
        for (String[] u : rows("user")) {
            if (handle == null || !u[1].equalsIgnoreCase(handle) || u[2].equals("-")) continue;
            for (String name : u[2].split(",")) {
                for (String[] f : rows("user")) {
                    if (!f[1].equals(name)) continue;
                    String[] playing = f.length > 3 ? f[3].split("\\|") : null;
                    out.append("<friend>").append(el("handle", f[1])).append(el("thumbnail", AVATARS + f[1] + ".png"))
                            .append(el("now_playing", String.valueOf(playing != null)));
                    if (playing != null) out.append(el("artist", playing[0])).append(el("album", playing[1])).append(el("title", playing[2]));
                    out.append("</friend>");
                }
            }
        }
        return out.append("</friend_ids></user></users>").toString();
    }

    /** The blips within the radius (miles) of the point, of one song if artist and title are given. */
    private static String blips(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("long"));
        double radius = Double.parseDouble(p.get("radius"));
        StringBuilder out = new StringBuilder("<mapPoints>");
        for (String[] b : rows("blip")) {
            if (p.get("artist") != null && !(b[4].equalsIgnoreCase(p.get("artist")) && b[5].equalsIgnoreCase(p.get("title")))) continue;
            if (miles(lat, lng, Double.parseDouble(b[1]), Double.parseDouble(b[2])) > radius) continue;
            boolean anonymous = b[3].equals("-");
            out.append("<mapPoint>").append(el("lat", b[1])).append(el("long", b[2])).append(el("title", b[5])).append(el("artist", b[4]))
                    .append(el("country", b[8])).append(el("region", b[7])).append(el("city", b[6]))
                    .append(el("handle", anonymous ? "" : b[3])).append(el("thumbnail", anonymous ? "" : AVATARS + b[3] + ".png"))
                    .append("</mapPoint>");
        }
        return out.append("</mapPoints>").toString();
    }

    /** Great-circle distance in miles (law of cosines on a sphere of radius 3959 miles). */
    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
        double c = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(lng2 - lng1));
        return 3959 * Math.acos(Math.min(1, c));
    }

    private static boolean holds(String text, String part) {
        return part == null || text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + StubServer.xml(text) + "</" + name + ">";
    }
}
