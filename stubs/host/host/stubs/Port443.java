// Stands in for port 443 of the app's hosts: https (the status service at lyrics.lyricsvc.example,
// the social sign-in page and sign-in check at lyrics.example, sign-up at accounts.example, the song
// report at lyrics.app-service.example, song identification at search.midomi.com) and plain http
// sent to port 443 (the song identification service's cover links).
// Each connection is passed on to StubServer's plain server on port 80 of the same address, a TLS
// one through a TLS endpoint first, with the stand-ins' key and certificate, stubs/host/settings/tls.p12
// (password "stubpass", for those five names), which is also the
// JVM's trust store: the build passes -Djavax.net.ssl.trustStore=... and -Djavax.net.ssl.trustStorePassword=...
package host.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Port443 {

    private static ServerSocket sListener, sTls;

    private Port443() {}

    static synchronized void start(InetAddress address) throws IOException {
        SSLContext tls = tls();
        // the TLS endpoint, on a free port: decrypted requests go on to port 80
        ServerSocket decrypt = tls == null ? null : tls.getServerSocketFactory().createServerSocket(0, 16, address);
        sTls = decrypt;
        if (decrypt != null) accept(decrypt, client -> relay(client, client.getInputStream(), -1, address, 80));
        // port 443: a TLS handshake record (first byte 0x16) goes to the TLS endpoint, the rest to port 80
        sListener = new ServerSocket(443, 16, address);
        accept(sListener, client -> {
            int first = client.getInputStream().read();
            boolean handshake = first == 0x16 && decrypt != null;
            if (first >= 0) relay(client, client.getInputStream(), first, address, handshake ? decrypt.getLocalPort() : 80);
        });
    }

    static synchronized void stop() {
        for (ServerSocket s : new ServerSocket[] {sListener, sTls}) {
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        sListener = sTls = null;
    }

    /** The server side of TLS with the trust store's key, or null when the JVM was given none. */
    private static SSLContext tls() throws IOException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) return null;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private interface Connection {
        void serve(Socket client) throws IOException;
    }

    private static void accept(ServerSocket listener, Connection connection) {
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    daemon(() -> {
                        try (Socket c = client) {
                            connection.serve(c);
                        } catch (IOException e) {
                            // either side closed
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Passes the client's bytes (after the one already read, if not -1) to the port and the answer back. */
    private static void relay(Socket client, InputStream in, int first, InetAddress address, int port) throws IOException {
        try (Socket back = new Socket(address, port)) {
            if (first >= 0) back.getOutputStream().write(first);
            daemon(() -> {
                try {
                    copy(in, back.getOutputStream());
                    back.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            copy(back.getInputStream(), client.getOutputStream());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-port-443");
        t.setDaemon(true);
        t.start();
    }
}
