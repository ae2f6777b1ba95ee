// Stand-in for the Dropbox service, which can't be had here: the content endpoint's file upload
// that the Dropbox SDK (com.dropbox.core:dropbox-core-sdk) calls for the app, on a loopback port.
// Any bearer token opens the one account, which is the given folder: an upload to /a.png lands in
// <folder>/a.png, overwriting what is there. client() gives an SDK client that reaches it.
package standin;

import static standin.LoopbackServer.send;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer {
    private final File folder;

    private DropboxServer(File folder) {
        this.folder = folder;
    }

    /** Starts the server on 127.0.0.1:port; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        return LoopbackServer.start(port, new DropboxServer(folder)::handle);
    }

    /**
     * An SDK client for this server: its requestor sends what the SDK addresses to the Dropbox
     * hosts over https to the stand-in, which speaks plain HTTP on loopback.
     */
    public static DbxClientV2 client(HttpServer server, String accessToken) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        StandardHttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers,
                                                    boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+", base), headers, streaming);
            }
        };
        return new DbxClientV2(DbxRequestConfig.newBuilder("Toripo").withHttpRequestor(requestor).build(),
                accessToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.matches("Bearer .+")) {
            send(exchange, 401, "application/json",
                    "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        if (!exchange.getRequestURI().getPath().equals("/2/files/upload")) {
            send(exchange, 404, "text/plain", "unknown endpoint");
            return;
        }
        String path = argument(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path");
        File target = new File(folder, path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date(target.lastModified()));
        String rev = String.format("%016x", target.lastModified());
        send(exchange, 200, "application/json", "{\".tag\":\"file\",\"name\":\"" + target.getName()
                + "\",\"id\":\"id:" + rev + "\",\"client_modified\":\"" + now + "\",\"server_modified\":\""
                + now + "\",\"rev\":\"" + rev + "\",\"size\":" + body.length + ",\"path_lower\":\""
                + path.toLowerCase(Locale.ROOT) + "\",\"path_display\":\"" + path + "\"}");
    }

    /** A top-level string field of the JSON argument header, or null. */
    private static String argument(String json, String name) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                parser.nextToken();
                if (field.equals(name)) {
                    return parser.getText();
                }
                parser.skipChildren();
            }
        }
        return null;
    }
}
