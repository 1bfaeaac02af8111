// Stands in for the server of the song files that download links name (community page links and
// purchase results): GET http://store.example/downloads/<file> answers 200 with the file from
// stubs/host/store/ (Content-Length, Content-Disposition with its name), sent at a phone network's
// pace of 4 KB/s so that a download takes a moment; a file it does not have answers 404.
package host.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SongFiles {

    public static final File DIR = new File("stubs/host/store").getAbsoluteFile();
    private static final String PREFIX = "/downloads/";

    private SongFiles() {}

    public static void install() {
        StubServer.route("store.example", SongFiles::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        SongIdService.readAll(x.getRequestBody());
        String path = x.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        File file = new File(DIR, name);
        if (!"GET".equals(x.getRequestMethod()) || name.isEmpty() || name.contains("/") || !file.isFile()) {
            byte[] body = ("no such file: " + path).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(404, body.length);
            x.getResponseBody().write(body);
            x.close();
            return;
        }
        byte[] song = Files.readAllBytes(file.toPath());
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        x.sendResponseHeaders(200, song.length);
        try (OutputStream out = x.getResponseBody()) {
            for (int i = 0; i < song.length; i += 128) {
                out.write(song, i, Math.min(128, song.length - i));
                out.flush();
                Thread.sleep(32);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
