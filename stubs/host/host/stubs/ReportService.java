// Stands in for the crash report service (http://trac.lyricsplayer.example/submitError.php): keeps
// each report posted (form errMsg, device, subject) in memory; the app ignores the reply.
package host.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportService {

    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    private ReportService() {}

    static void install() {
        StubServer.route("trac.lyricsplayer.example", "/submitError.php", "text/plain", p -> {
            if (p.get("errMsg") == null || p.get("subject") == null) return "errMsg and subject are required";
            Map<String, String> report = new HashMap<>();
            for (String k : new String[] {"errMsg", "device", "subject"}) report.put(k, p.get(k));
            REPORTS.add(report);
            return "Report received";
        });
    }

    /** The reports posted so far (errMsg, device, subject), oldest first. */
    public static List<Map<String, String>> reports() {
        return REPORTS;
    }
}
