// Stand-in for the document web service that the updater programs download from
// (olwb_utils_docs.download under the client's base URL, and gen_doc_uploads.download5).
// It is not that server: it serves the files of one folder, a document's reference code
// (p_reference_code) being its file name and its date the file's modification time.
// Any path answers alike, and so does a request whose target is an absolute URL, as a
// client sends it through -Dhttp.proxyHost/-Dhttp.proxyPort.
// Start: java stubs/DocServer.java FOLDER PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocServer {

    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", DocServer::answer);
        server.start();
        System.out.println("DocServer serving " + folder + " on port " + args[1]);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            byte[] body;
            if (params.containsKey("p_file_str")) {
                // REF,PATH;REF,PATH... -> DATE,REF,PATH;DATE,REF,PATH...
                StringBuilder line = new StringBuilder();
                for (String refPath : params.get("p_file_str").split(";")) {
                    String ref = refPath.substring(0, refPath.indexOf(','));
                    line.append(line.length() == 0 ? "" : ";").append(date(doc(ref))).append(',').append(refPath);
                }
                body = (line + "\n").getBytes(StandardCharsets.UTF_8);
            } else if ("Y".equals(params.get("p_last_updated"))) {
                File doc = doc(params.get("p_reference_code"));
                body = (date(doc) + "," + doc.length() + "\n").getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(doc(params.get("p_reference_code")).toPath());
            }
            send(exchange, 200, body);
        } catch (FileNotFoundException e) {
            send(exchange, 404, ("ERROR: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File doc(String ref) throws FileNotFoundException {
        if (ref == null || !new File(folder, ref).isFile()) {
            throw new FileNotFoundException("No document with reference code " + ref);
        }
        return new File(folder, ref);
    }

    private static String date(File doc) {
        return DATE.format(new Date(doc.lastModified()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
