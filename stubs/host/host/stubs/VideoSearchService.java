// Stands in for the app's video services: the music video search of the lyrics service
// (lyrics.service.example getYouTubeVideoXML: by artist and title, or by video id, with each
// video's thumbnail and stream URLs) and the third-party music news search
// (content.search-provider.example search.android, keyword in the searchKeyword header). Both
// search the catalogue in stubs/host/video/videos.txt and serve the thumbnails it names.
package host.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VideoSearchService {

    public static final File DIR = new File("stubs/host/video").getAbsoluteFile();
    private static final String VIDEO_HOST = "lyrics.service.example";
    private static final String NEWS_HOST = "content.search-provider.example";

    private VideoSearchService() {}

    /** Registers the two searches and every thumbnail the catalogue names. */
    public static void install() {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.lines(new File(DIR, "videos.txt"))) rows.add(line.split("\t"));
        for (String[] r : rows) {
            String thumb = r[r.length - 1];
            StubServer.route(r[0].equals("video") ? VIDEO_HOST : NEWS_HOST, "/thumbs/" + thumb, "image/png",
                    p -> new String(Files.readAllBytes(new File(DIR, thumb).toPath()), StandardCharsets.ISO_8859_1));
        }
        StubServer.route(VIDEO_HOST, "/app/services/getYouTubeVideoXML", "text/xml", p -> videos(rows, p));
        StubServer.route(NEWS_HOST, "/client/search.android", "text/xml", p -> news(rows, p.get("header:searchkeyword")));
    }

    /** The videos whose id is videoID, or whose artist and song title hold the given artist and title. */
    private static String videos(List<String[]> rows, Map<String, String> p) {
        String id = p.get("videoID"), artist = p.get("artist"), title = p.get("title");
        int max = p.containsKey("max") ? Integer.parseInt(p.get("max")) : 10;
        StringBuilder out = new StringBuilder("<results>");
        for (String[] v : rows) {
            if (max == 0 || !v[0].equals("video")) continue;
            boolean match = id != null ? id.equals(v[1])
                    : (artist != null || title != null) && holds(v[2], artist) && holds(v[3], title);
            if (!match) continue;
            max--;
            String base = "http://" + VIDEO_HOST;
            out.append("<video>").append(el("title", v[4])).append(el("description", v[5])).append(el("views", v[6]))
                    .append(el("rating", v[7])).append(el("seconds", v[8])).append(el("video_id", v[1]))
                    .append(el("thumbnail", base + "/thumbs/" + v[9]))
                    .append(el("url_high", base + "/videos/" + v[1] + "_high.3gp"))
                    .append(el("url_low", base + "/videos/" + v[1] + "_low.3gp"))
                    .append(el("searchArtist", v[2])).append(el("searchTitle", v[3])).append("</video>");
        }
        return out.append("</results>").toString();
    }

    /** The news shows whose title and description hold every word of the keywords. */
    private static String news(List<String[]> rows, String keywords) {
        StringBuilder out = new StringBuilder("<menu><submenu>");
        for (String[] s : rows) {
            if (keywords == null || keywords.trim().isEmpty() || !s[0].equals("show")) continue;
            boolean match = true;
            for (String word : keywords.trim().split("\\s+")) match &= holds(s[2] + " " + s[3], word);
            if (!match) continue;
            out.append("<show title=\"").append(StubServer.xml(s[2])).append("\">").append(el("description", s[3]))
                    .append(el("longdescription", s[4])).append(el("videoid", s[1]))
                    .append(el("thumbnail", "http://" + NEWS_HOST + "/thumbs/" + s[5]))
                    .append(el("link", "http://" + NEWS_HOST + "/videos/" + s[1] + ".3gp")).append("</show>");
        }
        return out.append("</submenu></menu>").toString();
    }

    private static boolean holds(String text, String part) {
        return part == null || text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + StubServer.xml(text) + "</" + name + ">";
    }

}
