/*
 * Asks a Minecraft server for its status over a raw socket and reduces the reply to online, player
 * counts and round-trip time. ping writes a handshake and a status request using the VarInt
 * encoding in varInt, then reads the length-prefixed reply with readVarInt and parses its JSON.
 * Any I/O or parsing failure ends in the shared offline status.
 */
package dalvonix.launcher.status;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import dalvonix.launcher.util.Json;

/** Опрос сервера Minecraft по протоколу списка серверов (handshake, status request). */
public final class ServerPinger {
    private ServerPinger() {}

    public static final class Status {
        public final boolean online;
        public final int players;
        public final int max;
        public final long pingMs;

        Status(boolean online, int players, int max, long pingMs) {
            this.online = online;
            this.players = players;
            this.max = max;
            this.pingMs = pingMs;
        }
    }

    /** Never null: an unreachable server or a bad answer gives an offline status. */
    public static Status ping(String host, int port) {
        try (Socket socket = new Socket()) {
            // A connection wait is capped at 2 s and each read at 3 s, so a silent server falls
            // through to offline instead of hanging.
            socket.connect(new InetSocketAddress(host, port), 2000);
            socket.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(handshake);
            varInt(h, 0x00);
            // Protocol version -1 encodes as the five bytes FF FF FF FF 0F; the final 1 asks for
            // the status state.
            varInt(h, -1);
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            varInt(h, name.length);
            h.write(name);
            h.writeShort(port);
            varInt(h, 1);
            // Timing starts before the handshake is sent and stops after the full JSON is read, so
            // pingMs covers one full exchange.
            long started = System.nanoTime();
            varInt(out, handshake.size());
            out.write(handshake.toByteArray());
            // Status request: length 1, packet id 0.
            out.write(new byte[]{1, 0});
            out.flush();

            // The packet length is skipped; a packet id other than 0 is treated as offline.
            readVarInt(in);
            if (readVarInt(in) != 0x00) return offline();
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            long pingMs = (System.nanoTime() - started) / 1_000_000L;
            Map<String, Object> root = Json.parseObject(new String(json, StandardCharsets.UTF_8));
            Object players = root.get("players");
            Map<?, ?> p = players instanceof Map ? (Map<?, ?>) players : Collections.emptyMap();
            return new Status(true, (int) Json.num(p, "online", 0L), (int) Json.num(p, "max", 0L), pingMs);
        } catch (IOException | RuntimeException e) {
            return offline();
        }
    }

    private static Status offline() {
        return new Status(false, 0, 0, -1);
    }

    private static void varInt(DataOutputStream out, int value) throws IOException {
        // Seven bits per byte, low bits first, high bit set while more follow: 300 becomes AC 02.
        // The unsigned shift lets negatives terminate after five bytes.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Accepts at most five bytes, covering shifts 0 to 28; a sixth continuation byte throws.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt слишком длинный");
    }
}
