// Stand-in for the app's server (server.php), for runs and tests on this machine: it answers the
// app's three actions from the files of its folder. Run: java stubs/server/Server.java <port> <folder>
// and point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server {
    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/server.php", Server::handle);
        server.start();
        System.out.println("server.php on 127.0.0.1:" + args[0] + ", folder " + folder.getAbsolutePath());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String reply;
        if ("upload".equals(query.get("action"))) {
            reply = upload(query, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            String action = String.valueOf(form.get("action"));
            reply = action.equals("data") ? stations()
                    : action.equals("save") ? save(form)
                    : "error~unknown action";
        }
        System.out.println(exchange.getRequestURI() + " -> " + reply.replace("\n", " | "));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String stations() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines("stations.txt")) {
            if (line.startsWith("station~")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static String save(Map<String, String> form) throws IOException {
        String stationIndex = form.get("station_index");
        boolean known = false;
        for (String line : lines("stations.txt")) {
            String[] a = line.split("~");
            known |= a.length == 11 && a[10].equals(stationIndex);
        }
        if (!known) {
            return "error~unknown station";
        }
        int index = lines("readings.txt").size() + 1;
        String reading = index + "~" + form.get("imei") + "~" + stationIndex + "~" + form.get("ha") + "~" + form.get("hb") + "\n";
        Files.writeString(new File(folder, "readings.txt").toPath(), reading, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "ok~" + form.get("imei") + "~" + stationIndex + "~" + index;
    }

    private static String upload(Map<String, String> query, String contentType, byte[] body) throws IOException {
        String kindex = query.get("kindex");
        boolean known = false;
        for (String line : lines("readings.txt")) {
            known |= line.split("~")[0].equals(kindex);
        }
        if (!known || contentType == null || !contentType.contains("boundary=")) {
            return "error~unknown reading";
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the first delimiter (without its leading CRLF); prefix one to split evenly.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(all, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"upload\"")) {
                File uploads = new File(folder, "uploads");
                uploads.mkdirs();
                byte[] photo = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
                Files.write(new File(uploads, kindex + ".jpg").toPath(), photo);
                return "ok";
            }
            start = next;
        }
        return "error~no upload part";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> lines(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
