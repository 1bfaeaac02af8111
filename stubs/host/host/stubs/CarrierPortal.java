// Stands in for the mobile carrier's portal (portal.example): its redirect address
// /redirect?target=music-feed answers with the carrier's top-10 music feed (RSS 2.0 with Media RSS
// thumbnails), built from stubs/host/carrier/top10.txt, and serves the thumbnails the feed names.
package host.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CarrierPortal {

    private static final File DIR = new File("stubs/host/carrier").getAbsoluteFile();
    private static final String HOST = "portal.example";

    private CarrierPortal() {}

    public static void install() {
        StubServer.route(HOST, "/redirect", "application/rss+xml", p -> {
            if (!"music-feed".equals(p.get("target"))) throw new IOException("no such target: " + p.get("target"));
            return feed(Files.readAllLines(new File(DIR, "top10.txt").toPath(), StandardCharsets.UTF_8));
        });
        StubServer.route(HOST, "/thumbs/thumb.png", "image/png",
                p -> new String(Files.readAllBytes(new File(DIR, "thumb.png").toPath()), StandardCharsets.ISO_8859_1));
    }

    /** The feed of the given lines (tab-separated title, link, thumbnail; # comments). */
    public static String feed(Iterable<String> lines) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Top 10</title>");
        for (String line : lines) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t");
            out.append("<item><title>").append(StubServer.xml(f[0])).append("</title><link>")
                    .append(f[1]).append("</link><media:thumbnail url=\"http://").append(HOST).append("/thumbs/")
                    .append(f[2]).append("\"/></item>");
        }
        return out.append("</channel></rss>").toString();
    }
}
