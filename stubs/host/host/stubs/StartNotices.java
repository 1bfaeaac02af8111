// Stands in for the two services the app's tab screen asks when it starts: the vendor's version
// check (http://updates.vendor.example/services/mobileVersionCheck?platform=&device=&ver=), which
// answers "newversion:<newest>" when the newest version in stubs/host/notices/version.txt is
// newer than ver and "current:<newest>" otherwise, and the system message feed
// (http://lyrics.example/app/services/systemMessageXML), messages/message/{uuid, body, url} for
// each message in stubs/host/notices/messages.txt.
package host.stubs;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class StartNotices {

    private static final File DIR = new File("stubs/host/notices").getAbsoluteFile();
    private static final AtomicInteger FEEDS = new AtomicInteger();

    private StartNotices() {}

    /** Serves the newest version and the messages of the data files. */
    public static void install() {
        install(StubServer.lines(new File(DIR, "version.txt")).get(0), StubServer.lines(new File(DIR, "messages.txt")));
    }

    /** Serves this newest version and these messages (tab-separated uuid, body, url). */
    public static void install(String newest, List<String> messages) {
        StubServer.route("updates.vendor.example", "/services/mobileVersionCheck", "text/plain",
                p -> (older(String.valueOf(p.get("ver")), newest) ? "newversion:" : "current:") + newest);
        StubServer.route("lyrics.example", "/app/services/systemMessageXML", "text/xml", p -> {
            FEEDS.incrementAndGet();
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?>\n<messages>");
            for (String line : messages) {
                String[] f = (line + "\t\t").split("\t", -1);
                out.append("<message><uuid>").append(StubServer.xml(f[0])).append("</uuid><body>").append(StubServer.xml(f[1]))
                        .append("</body><url>").append(StubServer.xml(f[2])).append("</url></message>");
            }
            return out.append("</messages>").toString();
        });
    }

    /** How many times the message feed has been asked. */
    public static int feedsServed() {
        return FEEDS.get();
    }

    /** Whether dotted version a is older than b (1.9 before 1.10; a missing part counts as 0). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? Integer.parseInt(x[i].trim()) : 0, n = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (m != n) return m < n;
        }
        return false;
    }
}
