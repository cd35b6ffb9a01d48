// Stand-in for the portal's random-number API (login info for other apps): a small HTTP server on 127.0.0.1. It
// reads the posted JSON, checks its hash_cd (HMAC-SHA256 with the key shared with the app over "MPPCI011" and the
// GMT time of the current or previous half hour, yyyyMMddHHmm) and answers a fresh random number and one-time
// token; a wrong hash gets 403.
package standin.portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RandomNumberServer implements AutoCloseable {
    private static final String KEY = "YOUR_HMAC_KEY";
    private static final long HALF_HOUR = 30 * 60 * 1000L;

    private final HttpServer server;
    /** What the server issued last, for the caller to compare with what reaches the card and the page. */
    public volatile String randomNumber;
    public volatile String onetimeToken;

    public RandomNumberServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/pay/v2/random_number", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher hash = Pattern.compile("\"hash_cd\"\\s*:\\s*\"([0-9a-f]+)\"").matcher(body);
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod()) && hash.find() && valid(hash.group(1))) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                randomNumber = HexFormat.of().formatHex(random);
                onetimeToken = UUID.randomUUID().toString();
                answer = ("{\"random_number\":\"" + randomNumber + "\",\"onetime_token\":\"" + onetimeToken + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
            } else {
                answer = new byte[0];
                exchange.sendResponseHeaders(403, -1);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/pay/v2/random_number";
    }

    private static boolean valid(String hashCd) {
        long slot = System.currentTimeMillis() / HALF_HOUR * HALF_HOUR;
        return hashCd.equals(hash(slot)) || hashCd.equals(hash(slot - HALF_HOUR));
    }

    private static String hash(long time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(("MPPCI011" + format.format(new Date(time)))
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
