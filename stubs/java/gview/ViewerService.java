/*
 * Stand-in for the online document viewer service that gview_fetch_url names, which cannot be
 * reached from here. It listens on 127.0.0.1:80 (stubs/hosts points the service's host there) and
 * answers the app's two requests, doing the PDF work with PDFBox:
 *   GET /gview?embedded=true&url=U           an HTML page about the document at U (http: or file:)
 *   GET /gview?a=bi&url=U&pagenumber=N&w=W    page N as a PNG W pixels wide, or, past the last
 *                                             page, a 404 HTML page titled "Not Found"
 * A document that cannot be fetched or read gets a 502 HTML page titled "Error".
 */
package gview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class ViewerService {

    /** The query of each request received, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static HttpServer server;

    /** Starts the service once for this JVM. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/gview", ViewerService::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String url = params.get("url");
        try (InputStream in = new URL(url).openStream(); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            int pages = document.getNumberOfPages();
            if (!"bi".equals(params.get("a"))) {
                String title = document.getDocumentInformation().getTitle();
                reply(exchange, 200, html(title == null ? url : title, pages + " pages"));
                return;
            }
            int page = Integer.parseInt(params.get("pagenumber"));
            if (page < 1 || page > pages) {
                reply(exchange, 404, html("Not Found", "The document has " + pages + " pages."));
                return;
            }
            float scale = Integer.parseInt(params.get("w")) / document.getPage(page - 1).getMediaBox().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(page - 1, scale);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, png.toByteArray());
        } catch (IOException | RuntimeException e) {
            reply(exchange, 502, html("Error", "Cannot read " + url + ": " + e));
        }
    }

    private static String html(String title, String body) {
        return "<html><head><title>" + escape(title) + "</title></head><body><p>" + escape(body) + "</p></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, status, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
