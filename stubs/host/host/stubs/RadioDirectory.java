// Stands in for the internet-radio directory and its stations: the directory's API at
// api.shoutcast.com (top list, genre search, station search, genre lists), its .pls files at
// yp.shoutcast.com, and the stations' stream server (streams.radio.example:8000). The stations and
// genres are those of stubs/host/radio/; searches filter and limit them as the directory does.
// A stream is two seconds of silent MP3 with icy-metaint metadata blocks carrying the station's
// stream title.
package host.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class RadioDirectory {

    public static final File DATA_DIR = new File("stubs/host/radio").getAbsoluteFile();
    public static final String STREAM_HOST = "streams.radio.example";
    public static final int STREAM_PORT = 8000;
    static final int METAINT = 8192, BLOCKS = 4; // metadata every 8 KiB, 32 KiB of audio (2 s at 128 kbps)

    private static final List<String[]> STATIONS = new ArrayList<>(); // id, type, bitrate, genre, listeners, name, title
    private static final List<String> GENRES = new ArrayList<>(), PRIMARY = new ArrayList<>();
    private static final Map<String, String> PARENT = new HashMap<>(); // sub-genre -> its primary genre

    private RadioDirectory() {}

    public static void install() {
        try {
            for (String line : StubServer.lines(new File(DATA_DIR, "stations.tsv"))) STATIONS.add(line.split("\t"));
            for (String line : StubServer.lines(new File(DATA_DIR, "genres.txt"))) {
                GENRES.add(line.trim());
                if (!line.startsWith(" ")) PRIMARY.add(line);
                else PARENT.put(line.trim(), PRIMARY.get(PRIMARY.size() - 1));
            }
            STATIONS.sort((a, b) -> Integer.parseInt(b[4]) - Integer.parseInt(a[4])); // most listened first
            startStreams();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String api = "api.shoutcast.com";
        StubServer.route(api, "/legacy/Top500", "text/xml", p -> stations(p, s -> true));
        StubServer.route(api, "/legacy/genresearch", "text/xml", p -> stations(p, s -> inGenre(s[3], p.get("genre"))));
        StubServer.route(api, "/legacy/stationsearch", "text/xml", p -> stations(p, s -> {
            String q = String.valueOf(p.get("search")).toLowerCase(Locale.ROOT);
            return (s[5] + " " + s[3] + " " + s[6]).toLowerCase(Locale.ROOT).contains(q);
        }));
        StubServer.route(api, "/legacy/genrelist", "text/xml", p -> genres(p, GENRES, "<genrelist>", "</genrelist>"));
        StubServer.route(api, "/genre/primary", "text/xml", p -> genres(p, PRIMARY,
                "<response><statusCode>200</statusCode><statusText>Ok</statusText><data><genrelist>", "</genrelist></data></response>"));
        StubServer.route("yp.shoutcast.com", "/sbin/tunein-station.pls", "audio/x-scpls", p -> {
            String[] s = station(p.get("id"));
            if (s == null) throw new IOException("no station " + p.get("id"));
            return "[playlist]\nnumberofentries=1\nFile1=http://" + STREAM_HOST + ":" + STREAM_PORT + "/" + s[0]
                    + "\nTitle1=" + s[5] + "\nLength1=-1\nVersion=2\n";
        });
    }

    /** A genre holds the stations of its name and of its sub-genres (genres.txt). */
    private static boolean inGenre(String stationGenre, String genre) {
        return stationGenre.equalsIgnoreCase(genre) || String.valueOf(PARENT.get(stationGenre)).equalsIgnoreCase(genre);
    }

    private static String stations(Map<String, String> p, Predicate<String[]> match) throws IOException {
        key(p);
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : Integer.MAX_VALUE;
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stationlist>"
                + "<tunein base=\"/sbin/tunein-station.pls\" base-m3u=\"/sbin/tunein-station.m3u\"/>");
        for (String[] s : STATIONS) {
            if (limit <= 0) break;
            if (!match.test(s)) continue;
            limit--;
            out.append("<station name=\"").append(StubServer.xml(s[5])).append("\" mt=\"").append(s[1]).append("\" id=\"").append(s[0])
                    .append("\" br=\"").append(s[2]).append("\" genre=\"").append(StubServer.xml(s[3])).append("\" ct=\"")
                    .append(StubServer.xml(s[6])).append("\" lc=\"").append(s[4]).append("\"/>");
        }
        return out.append("</stationlist>").toString();
    }

    private static String genres(Map<String, String> p, List<String> names, String open, String close) throws IOException {
        key(p);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append(open);
        for (String g : names) out.append("<genre name=\"").append(StubServer.xml(g)).append("\"/>");
        return out.append(close).toString();
    }

    /** The directory answers only requests that carry a developer key. */
    private static void key(Map<String, String> p) throws IOException {
        if (p.get("k") == null || p.get("k").isEmpty()) throw new IOException("no API key");
    }

    private static String[] station(String id) {
        for (String[] s : STATIONS) if (s[0].equals(id)) return s;
        return null;
    }

    // ---- the stations' stream server ----

    /**
     * Listens on STREAM_HOST:8000, as a station's server does, for the test JVM's lifetime (a raw
     * socket: stations send their icy-* headers in lower case, which the stub HTTP server would not).
     */
    private static void startStreams() throws IOException {
        final ServerSocket server = new ServerSocket();
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(STREAM_HOST), STREAM_PORT));
        } catch (IOException alreadyListening) { // by another class loader's copy, which serves the same
            server.close();
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = server.accept();
                    Thread w = new Thread(() -> stream(c), "stub-stream");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-streams");
        t.setDaemon(true);
        t.start();
    }

    /**
     * GET /<id>: the station's stream: icy-* headers, then the audio with a metadata block after
     * every METAINT bytes when the listener asked for them (Icy-MetaData: 1). The first block
     * carries the title on air, later ones are empty; then the stream ends.
     */
    private static void stream(Socket c) {
        try (Socket socket = c; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            StringBuilder request = new StringBuilder();
            for (int b; request.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) request.append((char) b);
            String[] first = request.toString().split(" ");
            String[] s = first.length > 1 ? station(first[1].substring(1)) : null;
            if (s == null) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            boolean meta = request.toString().toLowerCase(Locale.ROOT).replace(" ", "").contains("\nicy-metadata:1");
            out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: " + s[5] + "\r\nicy-genre: " + s[3]
                    + "\r\nicy-br: " + s[2] + "\r\n" + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] audio = silence(BLOCKS * METAINT);
            for (int i = 0; i < BLOCKS; i++) {
                out.write(audio, i * METAINT, METAINT);
                if (meta) out.write(i == 0 ? metadata(s[6]) : new byte[1]);
            }
        } catch (IOException e) {
            // the listener hung up
        }
    }

    /** MPEG-1 layer III frames, 128 kbps, 44.1 kHz (417 bytes each) with no audio data: silence. */
    static byte[] silence(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i + 4 <= length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0x64;
        }
        return b;
    }

    /** A metadata block: its length in 16-byte units, then the text padded with zeros. */
    private static byte[] metadata(String title) {
        byte[] t = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int units = (t.length + 15) / 16;
        byte[] b = new byte[1 + units * 16];
        b[0] = (byte) units;
        System.arraycopy(t, 0, b, 1, t.length);
        return b;
    }
}
