/*
 * STAND-IN for the network's Minecraft servers: answers only the server-list status exchange
 * (handshake, status request, ping) on localhost, with the player counts it is given.
 * Run from the project root: java stubs/Status.java [port:online:max ...]
 * (default: the ports of the bundled launcher.json, 25565:37:200 25566:12:100).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Status {
    public static void main(String[] args) throws Exception {
        String[] specs = args.length > 0 ? args : new String[]{"25565:37:200", "25566:12:100"};
        for (String spec : specs) {
            String[] p = spec.split(":");
            start(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            System.out.println("Status stand-in: localhost:" + p[0]);
        }
        // The listeners are daemon threads: main waits so the process stays up.
        Thread.currentThread().join();
    }

    /** Listens on localhost:port on a daemon thread and returns the socket (close it to stop). */
    public static ServerSocket start(int port, int online, int max) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(3000);
                    answer(s, online, max);
                } catch (IOException ignored) {
                    // a client that went away, or the socket closed
                }
            }
        }, "status-" + port);
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void answer(Socket s, int online, int max) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // Handshake: its next state must be 1 (status).
        byte[] handshake = new byte[readVarInt(in)];
        in.readFully(handshake);
        // Only the last handshake byte is checked, as next state 1; unlike a real server, the
        // packet id, protocol version, address and port are never parsed.
        if (handshake[handshake.length - 1] != 1) return;
        int length = readVarInt(in);
        if (length != 1 || readVarInt(in) != 0) return;
        // The protocol is fixed at -1, where a real server reports its own protocol number.
        String json = "{\"version\":{\"name\":\"stand-in\",\"protocol\":-1},"
                + "\"players\":{\"max\":" + max + ",\"online\":" + online + "},"
                + "\"description\":{\"text\":\"DalvoNix stand-in\"}}";
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        writeVarInt(p, 0);
        writeVarInt(p, text.length);
        p.write(text);
        writeVarInt(out, packet.size());
        out.write(packet.toByteArray());
        out.flush();
        // An optional ping (id 1, a long) is echoed back.
        try {
            // Any following packet is echoed unread, with no check for id 1 and an 8-byte payload.
            byte[] ping = new byte[readVarInt(in)];
            in.readFully(ping);
            writeVarInt(out, ping.length);
            out.write(ping);
            out.flush();
        } catch (IOException ignored) {
            // the client closed after the status answer
        }
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
