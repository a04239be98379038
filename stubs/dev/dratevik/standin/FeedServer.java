/*
 * Stand-in for the feed service and the element-set service: a plain local HTTP server that
 * serves the files of a folder on this machine. Its main writes the sample in stubs/feed with
 * current times into target/feed and serves that folder at the port that the string resources
 * globe_feed_url and globe_orbit_url name.
 */
package dev.dratevik.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FeedServer {
    public static final int PORT = 8765;
    /** The sample feed's times are written as if it were this epoch second. */
    public static final long SAMPLE_NOW = 1_700_000_000L;
    private static final Pattern TIME = Pattern.compile("\\b1[67]\\d{8}\\b");

    private FeedServer() {
    }

    /** Serves the folder's files on the loopback address; anything else is 404. */
    public static HttpServer serve(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file)
                    ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Copies the sample folder with its times made current: every epoch second in a JSON file moves
     * by now less SAMPLE_NOW, and every element set gets now as its epoch.
     */
    public static void write(Path sample, Path target, long nowMillis) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(sample)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            Path copy = target.resolve(sample.relativize(file).toString());
            Files.createDirectories(copy.getParent());
            String current = file.toString().endsWith(".json")
                    ? shift(text, nowMillis / 1_000L - SAMPLE_NOW) : elements(text, nowMillis);
            Files.write(copy, current.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Moves every epoch second in the text by the given seconds. */
    public static String shift(String json, long seconds) {
        Matcher matcher = TIME.matcher(json);
        StringBuilder shifted = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(shifted, String.valueOf(Long.parseLong(matcher.group()) + seconds));
        }
        return matcher.appendTail(shifted).toString();
    }

    /** Two-line elements with the epoch (columns 19 to 32 of line 1) set to the given time. */
    public static String elements(String text, long millis) {
        String[] lines = text.trim().split("\\r?\\n");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        utc.setTimeInMillis(millis);
        double day = utc.get(Calendar.DAY_OF_YEAR) + (millis % 86_400_000L) / 86_400_000d;
        String epoch = String.format(Locale.ROOT, "%02d%012.8f", utc.get(Calendar.YEAR) % 100, day);
        return withChecksum(lines[0].substring(0, 18) + epoch + lines[0].substring(32, 68)) + "\n"
                + withChecksum(lines[1].substring(0, 68)) + "\n";
    }

    /** Appends the checksum: the digits' sum, with each '-' counting 1, modulo 10. */
    public static String withChecksum(String line) {
        int sum = 0;
        for (char character : line.toCharArray()) {
            if (Character.isDigit(character)) sum += character - '0';
            if (character == '-') sum++;
        }
        return line + sum % 10;
    }

    public static void main(String[] args) throws IOException {
        Path target = Paths.get("target", "feed");
        write(Paths.get("stubs", "feed"), target, System.currentTimeMillis());
        serve(target, PORT);
        System.out.println("Serving " + target.toAbsolutePath() + " at http://localhost:" + PORT + "/");
    }
}
