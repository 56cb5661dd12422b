package io.selvedex.sdk.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One ping of the Wi-Fi beacon: the device's id sent as one line to the address, whose 17 digits
 * are the four parts of the IP address (3 digits each) and the port (5 digits); the answer line
 * is the status code (200 received, 201 already known). -1 when it could not be sent.
 */
public class SocketRequest {
    public static final int TIMEOUT_MILLIS = 5000;

    public final String address;
    public final String id;
    public int responseCode = -1;

    public SocketRequest(String address, String id) {
        this.address = address;
        this.id = id;
    }

    public void send() {
        // A missing id or an address of any other length sends nothing and leaves responseCode at
        // -1.
        if (id == null || address == null || address.length() != 17) return;
        // parseInt drops leading zeros: "192168001010" gives 192.168.1.10.
        String host = Integer.parseInt(address.substring(0, 3)) + "." + Integer.parseInt(address.substring(3, 6)) + "."
                + Integer.parseInt(address.substring(6, 9)) + "." + Integer.parseInt(address.substring(9, 12));
        // The last five digits, e.g. "08080" gives port 8080.
        int port = Integer.parseInt(address.substring(12));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            // Bounds the wait for the answer line, as the connect timeout bounds the connect.
            socket.setSoTimeout(TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write((id + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A closed connection gives -1, and so does a line that is not a number, through the
            // catch.
            responseCode = line == null ? -1 : Integer.parseInt(line.trim());
        } catch (Exception e) {
            responseCode = -1;
        }
    }
}
