/*
 * Stand-in for the gate server that EasyGate's IP activation talks to (the real one can't be had
 * here). It takes POST /activate with the form fields user (the IP user phone) and dev (the gate's
 * device number), opens the gate when the user phone has 10 digits and a device number is given,
 * and refuses otherwise. The app's setting gate_server_url (src/main/res/values/strings.xml) points
 * at it on this machine.
 *
 * Run: java stubs/GateServer.java [port]      (port 8787 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GateServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/activate", GateServer::activate);
        server.start();
        System.out.println("Gate server stand-in on 127.0.0.1:" + port + "/activate");
    }

    static void activate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String user = form.getOrDefault("user", "");
        String dev = form.getOrDefault("dev", "");
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "Refused: POST only";
        } else if (!user.matches("\\d{10}")) {
            status = 403;
            answer = "Refused: the user phone must have 10 digits";
        } else if (dev.isEmpty()) {
            status = 403;
            answer = "Refused: no device number";
        } else {
            status = 200;
            answer = "Gate " + dev + " opened for " + user;
            System.out.println(answer);
        }
        if (status != 200) System.out.println(answer + " (user '" + user + "', device '" + dev + "')");
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
