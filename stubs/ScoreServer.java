import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which is not part of this project: it speaks the protocol
 * of RaceCanvas.run() on this machine. Each form-encoded POST is answered "result|detail".
 * A phone number (pn) of digits gets 1, and the password that would go out by SMS is printed here;
 * pn with pw gets 1|uid when the password is the one sent; a score (sc) for a known uid is kept and
 * answered with its rank among the scores held for that gid. Anything else gets 0.
 * Run: java stubs/ScoreServer.java [port], default 8642.
 */
public final class ScoreServer {
    public static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> uids = new HashMap<>();
    private static final Map<String, List<Integer>> scores = new HashMap<>();
    private static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("Score server stand-in on port " + server.getAddress().getPort());
        return server;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] answer = answer(form(exchange.getRequestBody())).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> form(InputStream body) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = body.read()) != -1; ) bytes.write(b);
        Map<String, String> fields = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    static synchronized String answer(Map<String, String> request) {
        String phone = request.get("pn");
        if (request.containsKey("sc")) {
            if (!uids.containsValue(request.get("uid"))) return "0";
            List<Integer> held = scores.computeIfAbsent(request.get("gid"), g -> new ArrayList<>());
            int score = Integer.parseInt(request.get("sc"));
            held.add(score);
            int rank = 1;
            for (int other : held) if (other > score) rank++;
            return String.valueOf(rank);
        }
        if (phone == null || !phone.matches("[0-9]+")) return "0";
        if (!request.containsKey("pw")) {
            String password = String.valueOf(100000 + random.nextInt(900000));
            passwords.put(phone, password);
            System.out.println("SMS to " + phone + ": your password is " + password);
            return "1";
        }
        if (!request.get("pw").equals(passwords.get(phone))) return "0";
        uids.putIfAbsent(phone, "u" + (uids.size() + 1));
        return "1|" + uids.get(phone);
    }
}
