// Stands in for the lyrics service (lyrics.example: getLyrics, the setLyrics upload, the language
// list) and the album-art service (lyrics.musicservice.example: getAlbumArt and the images it
// names). It holds the lyrics and art listed in stubs/host/lyrics/lyrics.txt plus the lyrics
// uploaded to it, and answers in the XML the app's parsers read (LyricXMLParser, LanguageDataParser,
// NetworkAlbumArtLoader). Line timings go out encoded, as the app decodes them with
// LyricsServer.USE_ENCRYPTED_TIMING on. install() (at each server start) reloads the data file.
package host.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricsService {

    public static final File DATA_DIR = new File("stubs/host/lyrics").getAbsoluteFile();

    private static final String ART_HOST = "lyrics.musicservice.example";
    /** A timed line, as in the data file and in TUNELYRICS: [mm:ss.hh]text */
    private static final Pattern TIMED = Pattern.compile("\\[(\\d+):(\\d\\d)\\.(\\d\\d)\\](.*)");

    /** One song's lyrics in one language (and for one video, if videoId is not empty). */
    private static final class Lyrics {
        String artist, title, album, lang, videoId = "";
        int version, blocked;
        List<String> lines = new CopyOnWriteArrayList<>();
    }

    private static final List<Lyrics> LYRICS = new CopyOnWriteArrayList<>();
    /** "artist\talbum" (lower case) -> image file in DATA_DIR */
    private static final Map<String, String> ART = new ConcurrentHashMap<>();

    private LyricsService() {}

    public static void install() {
        LYRICS.clear();
        ART.clear();
        try (BufferedReader in = Files.newBufferedReader(new File(DATA_DIR, "lyrics.txt").toPath())) {
            Lyrics cur = null;
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || line.isEmpty()) continue;
                if (f[0].equals("song")) {
                    cur = new Lyrics();
                    cur.artist = f[1];
                    cur.title = f[2];
                    cur.album = f[3];
                    cur.lang = f[4];
                    cur.version = Integer.parseInt(f[5]);
                    cur.blocked = Integer.parseInt(f[6]);
                    LYRICS.add(cur);
                } else if (f[0].equals("art")) {
                    ART.put((f[1] + "\t" + f[2]).toLowerCase(Locale.ROOT), f[3]);
                    final File png = new File(DATA_DIR, f[3]);
                    StubServer.route(ART_HOST, "/images/" + f[3], "image/png",
                            p -> new String(Files.readAllBytes(png.toPath()), StandardCharsets.ISO_8859_1));
                } else {
                    cur.lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StubServer.route("lyrics.example", "/lyrics/services/getLyrics", "text/xml", LyricsService::getLyrics);
        StubServer.route("lyrics.example", "/lyrics/services/setLyrics", "text/plain", LyricsService::setLyrics);
        StubServer.route("lyrics.example", "/lyricsservice/services/getSupportedLanguages", "text/xml", LyricsService::languages);
        StubServer.route(ART_HOST, "/services/getAlbumArt", "text/xml", LyricsService::albumArt);
    }

    private static String get(Map<String, String> p, String name) {
        return p.get(name) == null ? "" : p.get(name).trim();
    }

    /**
     * The lyrics for artist and title in the language asked (none: the song's own, the first
     * listed), those of the same album first, those synced to the asked video before plain ones.
     */
    private static Lyrics find(Map<String, String> p) {
        String lang = get(p, "lang"), video = get(p, "videoId");
        Lyrics best = null;
        int bestScore = -1;
        for (Lyrics l : LYRICS) {
            if (!l.artist.equalsIgnoreCase(get(p, "artist")) || !l.title.equalsIgnoreCase(get(p, "title"))) continue;
            if (lang.isEmpty()) lang = l.lang;
            if (!l.lang.equals(lang) || !(l.videoId.isEmpty() || l.videoId.equals(video))) continue;
            int score = (l.album.equalsIgnoreCase(get(p, "album")) ? 2 : 0) + (l.videoId.isEmpty() ? 0 : 1);
            if (score > bestScore) {
                best = l;
                bestScore = score;
            }
        }
        return best;
    }

    private static String getLyrics(Map<String, String> p) {
        Lyrics l = find(p);
        StringBuilder xml = new StringBuilder("<answer><version>").append(l == null ? 0 : l.version)
                .append("</version><lyricsBlocked>").append(l == null ? 0 : l.blocked).append("</lyricsBlocked><lyric>");
        if (l != null && l.blocked == 0) {
            int n = 0;
            for (String line : l.lines) {
                Matcher m = TIMED.matcher(line);
                if (m.matches()) {
                    long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(m.group(3)) * 10;
                    xml.append("<line timing=\"").append(encodeTiming(ms, n++)).append("\">").append(StubServer.xml(m.group(4)));
                } else {
                    xml.append("<line>").append(StubServer.xml(line));
                }
                xml.append("</line>");
            }
        }
        return xml.append("</lyric></answer>").toString();
    }

    /**
     * The timing form LyricXMLParser.decryptTiming reads: a key k (1-9, varied per line), the
     * digits of ms*k after the first k, k filler digits, then the first k digits reversed.
     */
    static String encodeTiming(long ms, int seed) {
        int k = 1 + seed * 7 % 9;
        String d;
        while ((d = Long.toString(ms * k)).length() < k) k--;
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < k; i++) filler.append((seed + i) % 10);
        return k + d.substring(k) + filler + new StringBuilder(d.substring(0, k)).reverse();
    }

    /** Stores the uploaded TUNELYRICS lines as the next version of the song's lyrics. */
    private static String setLyrics(Map<String, String> p) {
        if (get(p, "artist").isEmpty() || get(p, "title").isEmpty()) {
            return "not stored: artist and title are required";
        }
        Lyrics old = find(p);
        Lyrics l = new Lyrics();
        l.artist = get(p, "artist");
        l.title = get(p, "title");
        l.album = get(p, "album");
        l.videoId = get(p, "videoId");
        l.lang = !get(p, "lang").isEmpty() ? get(p, "lang") : old != null ? old.lang : "";
        boolean replace = old != null && old.videoId.equals(l.videoId) && old.lang.equals(l.lang);
        l.version = replace ? old.version + 1 : 1;
        for (String line : get(p, "TUNELYRICS").split("\r?\n")) {
            if (!line.trim().isEmpty()) l.lines.add(line);
        }
        if (replace) LYRICS.set(LYRICS.indexOf(old), l); // keeps its place: the first listed is the song's own
        else LYRICS.add(l);
        return "stored version " + l.version;
    }

    /** The languages it holds lyrics in, named in the phone's language (llang). */
    private static String languages(Map<String, String> p) {
        Locale phone = new Locale(get(p, "llang"));
        Map<String, String> names = new TreeMap<>();
        for (Lyrics l : LYRICS) {
            if (!l.lang.isEmpty()) names.put(l.lang, new Locale(l.lang).getDisplayLanguage(phone));
        }
        StringBuilder xml = new StringBuilder("<languages>");
        for (Map.Entry<String, String> e : names.entrySet()) {
            xml.append("<language code=\"").append(e.getKey()).append("\">").append(StubServer.xml(e.getValue())).append("</language>");
        }
        return xml.append("</languages>").toString();
    }

    /**
     * The album's art: its image's address under the size name that fits the image's width
     * (small under 75 px, medium under 160), or no albumArt element when it has none.
     */
    private static String albumArt(Map<String, String> p) throws IOException {
        String file = ART.get((get(p, "artist") + "\t" + get(p, "album")).toLowerCase(Locale.ROOT));
        if (file == null) return "<albumArtResults/>";
        byte[] png = Files.readAllBytes(new File(DATA_DIR, file).toPath());
        int w = (png[16] & 0xff) << 24 | (png[17] & 0xff) << 16 | (png[18] & 0xff) << 8 | (png[19] & 0xff);
        int h = (png[20] & 0xff) << 24 | (png[21] & 0xff) << 16 | (png[22] & 0xff) << 8 | (png[23] & 0xff);
        String size = w < 75 ? "small" : w < 160 ? "medium" : "large";
        return "<albumArtResults><albumArt><source>stand-in</source><width>" + w + "</width><height>" + h + "</height><"
                + size + "ImageUrl>http://" + ART_HOST + "/images/" + file + "</" + size + "ImageUrl><artistName>"
                + StubServer.xml(get(p, "artist")) + "</artistName><albumName>" + StubServer.xml(get(p, "album"))
                + "</albumName></albumArt></albumArtResults>";
    }
}
