// Stand-in for the app's own server (not served here): the server-info address that UserActivity.fetchServerInfo
// posts to, and the map tile, CityGML and weather addresses its answer names. It runs on 127.0.0.1 with the JDK's
// HttpServer and HttpsServer. The server-info POST (plain http) is answered with the catalogue file serverinfo.txt
// beside this file, after a macro line "@files=<https address of this server>" that applyServerInfo expands; when the
// posted mapinfo version is the catalogue's infoversion, the answer is SERVERNOCHANGE. Every other path is a plain
// file of the folder files/ beside this file, served over https. The https key is made at each start by the JDK's
// keytool in a temporary keystore; sslContext() trusts it, for the start to set as HttpsURLConnection's default.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AppServer {
    /** The path the app posts to, as in its default address. */
    public static final String SERVER_INFO_PATH = "/app/android/serverinfo1026.php";

    private final File dir;
    private final HttpServer http;
    private final HttpsServer https;
    private final SSLContext ssl;

    private AppServer(File dir) throws Exception {
        this.dir = dir;
        ssl = makeKey();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(SERVER_INFO_PATH, this::serverInfo);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::file);
        http.start();
        https.start();
    }

    /** Starts the server on the catalogue and files of dir (stubs/appserver of the checkout). */
    public static AppServer start(File dir) throws Exception {
        return new AppServer(dir);
    }

    /** The address to store in the preference UserActivity.serverinfo. */
    public String serverInfoUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + SERVER_INFO_PATH;
    }

    /** The https address under which files/ is served. */
    public String filesUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** A TLS context that trusts (only) this server's key. */
    public SSLContext sslContext() {
        return ssl;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void serverInfo(HttpExchange ex) throws IOException {
        String posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String catalogue = new String(Files.readAllBytes(new File(dir, "serverinfo.txt").toPath()), StandardCharsets.UTF_8);
        Matcher asked = Pattern.compile("(^|&)mapinfo=([^&]*)").matcher(posted);
        Matcher version = Pattern.compile("(?m)^infoversion=(\\d+)").matcher(catalogue);
        String answer;
        if (asked.find() && version.find() && asked.group(2).equals(version.group(1))) {
            answer = "SERVERNOCHANGE\n";
        } else {
            answer = "@files=" + filesUrl() + "\n" + catalogue;
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        File root = new File(dir, "files").getCanonicalFile();
        File f = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8)).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs keytool for a new key pair for 127.0.0.1 in a temporary keystore and opens a TLS context on it. */
    private static SSLContext makeKey() throws Exception {
        File store = File.createTempFile("appserver", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] pass = "appserver".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "appserver", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(ks, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
