/*
 * Stand-in for an NTRIP caster (the one core/rtk/impl/DefaultNtripClient connects to): a TCP server
 * on 127.0.0.1 that answers an NTRIP v1 or v2 "GET /<mount>" with "ICY 200 OK" and then streams the
 * RTCM3 frames of a file (checked by their CRC-24Q), once a second, until the client hangs up.
 * Wrong Basic credentials get a "401 Unauthorized" line, an unknown mount a "404 Not Found" line.
 * The GGA sentences the client sends upstream are kept, one a line, in a log file.
 * Usage: java stubs/NtripCaster.java <port> <mount> <user:password|-> [frames=stubs/data/rtcm3-frames.bin]
 *        [ggaLog=target/stub-caster-gga.log]
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class NtripCaster {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/NtripCaster.java <port> <mount> <user:password|-> [frames] [ggaLog]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String mount = args[1];
        String credentials = args[2].equals("-") ? null : args[2];
        Path framesFile = Path.of(args.length > 3 ? args[3] : "stubs/data/rtcm3-frames.bin");
        Path ggaLog = Path.of(args.length > 4 ? args[4] : "target/stub-caster-gga.log");
        List<byte[]> frames = readFrames(Files.readAllBytes(framesFile));
        if (frames.isEmpty()) throw new IllegalStateException("no valid RTCM3 frame in " + framesFile);
        if (ggaLog.getParent() != null) Files.createDirectories(ggaLog.getParent());
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("NtripCaster listening on 127.0.0.1:" + port + " mount /" + mount + " ("
                + frames.size() + " frames from " + framesFile + ")");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, mount, credentials, frames, ggaLog)).start();
            }
        }
    }

    private static void serve(Socket client, String mount, String credentials, List<byte[]> frames, Path ggaLog) {
        try (client) {
            client.setSoTimeout(10_000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            String authorization = null;
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                if (h.regionMatches(true, 0, "Authorization:", 0, 14)) authorization = h.substring(14).trim();
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String http = parts.length > 2 && parts[2].startsWith("HTTP/1.1") ? "HTTP/1.1" : "HTTP/1.0";
            if (parts.length < 2 || !parts[0].equals("GET") || !parts[1].equals("/" + mount)) {
                answer(out, http + " 404 Not Found\r\n\r\n", requestLine);
                return;
            }
            String expected = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            if (expected != null && !expected.equals(authorization)) {
                answer(out, http + " 401 Unauthorized\r\n\r\n", requestLine);
                return;
            }
            answer(out, "ICY 200 OK\r\n", requestLine);
            client.setSoTimeout(0);
            Thread upstream = new Thread(() -> keepGga(in, ggaLog));
            upstream.setDaemon(true);
            upstream.start();
            while (true) {
                for (byte[] frame : frames) out.write(frame);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("client " + client.getRemoteSocketAddress() + " gone: " + e.getMessage());
        }
    }

    private static void answer(OutputStream out, String status, String requestLine) throws IOException {
        out.write(status.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        System.out.println(requestLine + " -> " + status.trim());
    }

    /** Appends each line the client sends (its GGA position) to the log. */
    private static void keepGga(InputStream in, Path ggaLog) {
        try {
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if (line.isBlank()) continue;
                Files.writeString(ggaLog, Instant.now() + " " + line + "\n", StandardCharsets.US_ASCII,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("GGA " + line);
            }
        } catch (IOException e) {
            // The stream loop notices the closed socket on its own.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') line.write(b);
        if (b < 0 && line.size() == 0) return null;
        return line.toString(StandardCharsets.US_ASCII).replaceAll("\r$", "");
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
            frames.add(java.util.Arrays.copyOfRange(data, i, end));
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
