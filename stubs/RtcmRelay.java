/*
 * Stand-in for the backend's RTCM relay (the one core/rtk/impl/DefaultRelayCorrectionSource reads):
 * an HTTP server (JDK HttpServer, 127.0.0.1 only) whose "GET /rtcm" with "Authorization: Bearer
 * <token>" streams the RTCM3 frames of a file (checked by their CRC-24Q), once a second, until the
 * client hangs up. No bearer token → 401, a wrong token → 403, any other path → 404.
 * Usage: java stubs/RtcmRelay.java <port> <token> [frames=stubs/data/rtcm3-frames.bin]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Reads the frames file once in main, keeping only byte runs that start with 0xD3 and pass the
 * CRC-24Q check, then hands each request to serve on a cached thread pool. serve checks the path
 * first, then the method (non-GET gives 405), then the bearer token, so a wrong path gives 404
 * whatever the token. On success it sends 200 with length 0, which the JDK server sends chunked,
 * and repeats the whole frame list each second until a write fails.
 */
public class RtcmRelay {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/RtcmRelay.java <port> <token> [frames]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path framesFile = Path.of(args.length > 2 ? args[2] : "stubs/data/rtcm3-frames.bin");
        List<byte[]> frames = readFrames(Files.readAllBytes(framesFile));
        if (frames.isEmpty()) throw new IllegalStateException("no valid RTCM3 frame in " + framesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> serve(ex, token, frames));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("RtcmRelay listening on 127.0.0.1:" + port + " /rtcm (" + frames.size() + " frames from " + framesFile + ")");
    }

    private static void serve(HttpExchange ex, String token, List<byte[]> frames) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int code;
        if (!ex.getRequestURI().getPath().equals("/rtcm")) code = 404;
        else if (!ex.getRequestMethod().equals("GET")) code = 405;
        else if (auth == null || !auth.startsWith("Bearer ")) code = 401;
        else if (!auth.equals("Bearer " + token)) code = 403;
        else code = 200;
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        if (code != 200) {
            byte[] body = ("HTTP " + code + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                for (byte[] frame : frames) out.write(frame);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("client " + ex.getRemoteAddress() + " gone: " + e.getMessage());
        }
    }

    /** Splits RTCM3 data into frames (0xD3, 10-bit length, payload, CRC-24Q), skipping bytes that form none. */
    static List<byte[]> readFrames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        int i = 0;
        while (i + 6 <= data.length) {
            int length = ((data[i + 1] & 0x03) << 8) | (data[i + 2] & 0xFF);
            int end = i + 3 + length + 3;
            if ((data[i] & 0xFF) != 0xD3 || end > data.length || crc24q(data, i, end - 3) != (((data[end - 3] & 0xFF) << 16)
                | ((data[end - 2] & 0xFF) << 8) | (data[end - 1] & 0xFF))) {
                i++;
                continue;
            }
            frames.add(Arrays.copyOfRange(data, i, end));
            i = end;
        }
        return frames;
    }

    static int crc24q(byte[] data, int from, int to) {
        int crc = 0;
        for (int k = from; k < to; k++) {
            crc ^= (data[k] & 0xFF) << 16;
            for (int bit = 0; bit < 8; bit++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }
}
