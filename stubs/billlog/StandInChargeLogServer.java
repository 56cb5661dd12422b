package billlog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the charge-log server (not rebuilt): a TCP listener on 127.0.0.1 that reads each
 * log the game's BillLog sends: a 4-byte header (MXS, MXK, MXL, MXG or MX and the platform's
 * digits), a big-endian length, then the record masked with XOR 109: user (12 bytes), game (4),
 * charge code (12), money (big-endian int). It keeps each record it reads and counts connections.
 */
public class StandInChargeLogServer implements Runnable {
    /** One record as read: "header user game code money". */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public volatile int connections;
    private final ServerSocket server;

    public StandInChargeLogServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "charge-log server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                try {
                    byte[] header = new byte[4];
                    in.readFully(header);
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    for (int i = 0; i < record.length; i++) record[i] ^= 109;
                    logs.add(text(header, 0, 4) + " " + text(record, 0, 12) + " " + text(record, 12, 4) + " "
                            + text(record, 16, 12) + " " + ((record[28] & 0xff) << 24 | (record[29] & 0xff) << 16
                            | (record[30] & 0xff) << 8 | (record[31] & 0xff)));
                } catch (EOFException | ArrayIndexOutOfBoundsException e) {
                    // closed before a whole record came
                }
                connections++;
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String text(byte[] b, int from, int len) {
        int end = from;
        while (end < from + len && b[end] != 0) end++;
        return new String(b, from, end - from, StandardCharsets.US_ASCII);
    }
}
