/*
 * Runs one WebSocket connection over a plain or TLS socket: a kind 0 instance connects, checks the
 * host's certificate, sends the upgrade request, verifies the server's accept key, then reads
 * frames and reports connect, text messages and disconnect to request.listener. However reading
 * ends, it posts a kind 1 instance to request.values, which closes the socket and quits the writer
 * thread. State is shared through the NetworkRequest2: its socket field, which close empties
 * before closing so the reading thread can tell a local close from a failure, and writeLock, held
 * while the handshake is written.
 */
package app.net;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import coding.NetworkRequest2;

/**
 * Work of a WebSocket connection: kind 0 opens it (handshake) and reads its frames until it
 * closes, kind 1 closes the socket and ends the writing thread.
 */
public final class ConnectionRunnable implements Runnable {
    /**
     * Fixed value the WebSocket standard appends to the client key before hashing it into the
     * expected Sec-WebSocket-Accept header.
     */
    public static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public final NetworkRequest2 request;
    public final int kind;

    public ConnectionRunnable(NetworkRequest2 request, int kind) {
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            close();
            return;
        }
        // onConnect fires only after open has fully validated the handshake; any failure there
        // skips it and goes straight to the catch blocks.
        try {
            DataInputStream in = open();
            request.listener.onConnect();
            read(in);
        } catch (EOFException e) {
            request.listener.onDisconnect(0, "EOF");
        } catch (IOException e) {
            // A null socket means close already ran, so the IOException from the closed socket is
            // reported as a normal 1000 close rather than as an error.
            if (request.socket == null) {
                request.listener.onDisconnect(1000, "closed");
            } else {
                request.listener.e0(e);
            }
        } finally {
            // Cleanup is posted rather than run here; it follows an EOF, an error or a close frame
            // alike, but only when request.values is set.
            if (request.values != null) {
                request.values.post(new ConnectionRunnable(request, 1));
            }
        }
    }

    public final void close() {
        // The field is cleared before closing so the reading thread, failing on the closed socket,
        // sees null and reports a normal close.
        Socket socket = request.socket;
        request.socket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        if (request.writerThread != null) {
            request.writerThread.quitSafely();
        }
    }

    /**
     * Connects and sends the opening handshake; returns the stream the frames follow on.
     */
    public final DataInputStream open() throws IOException {
        URI uri = request.uri;
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        Socket socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
        request.socket = socket;
        if (secure) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The server's certificate must name the host: checked in the handshake from API 24 on,
            // before that by the platform's verifier.
            if (Build.VERSION.SDK_INT >= 24) {
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
            }
            sslSocket.startHandshake();
            // Below API 24 the host is checked only after the TLS handshake, and a mismatch closes
            // the socket before any request is sent.
            if (Build.VERSION.SDK_INT < 24 && !HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), sslSocket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + uri.getHost());
            }
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // Host carries ":port" only when the URI named a port explicitly.
        StringBuilder handshake = new StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(uri.getHost()).append(uri.getPort() != -1 ? ":" + port : "").append("\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                handshake.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        handshake.append("\r\n");
        synchronized (request.writeLock) {
            OutputStream out = socket.getOutputStream();
            out.write(handshake.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String status = readLine(in);
        // For example "HTTP/1.1 101 Switching Protocols" splits with "101" second; any other
        // status code is refused.
        if (status.split(" ").length < 2 || !status.split(" ")[1].equals("101")) {
            throw new IOException("WebSocket handshake refused: " + status);
        }
        String accept = null;
        String line;
        // The header block ends at the first empty line; readLine already dropped the CR.
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("sec-websocket-accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        // A missing accept header leaves accept null, which never equals the computed key, so it
        // is refused too.
        if (!acceptKey(key).equals(accept)) {
            throw new IOException("WebSocket handshake: wrong Sec-WebSocket-Accept");
        }
        return in;
    }

    /**
     * Reads frames until the server closes: text messages (also fragmented ones) go to the
     * listener, pings are answered, a close frame is echoed.
     */
    public final void read(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (true) {
            // read() is used here so a clean end of stream between frames becomes an EOFException,
            // reported as disconnect 0 "EOF".
            int first = in.read();
            if (first < 0) {
                throw new EOFException();
            }
            int second = in.readUnsignedByte();
            boolean fin = (first & 0x80) != 0;
            int opcode = first & 0x0F;
            // Lengths 0 to 125 are literal, 126 means a 16-bit length follows and 127 a 64-bit
            // one; for example a second byte of 0x7E reads two more bytes.
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            // A 64-bit length can be negative or exceed what an int-sized array allows; both end
            // the connection as an error.
            if (length < 0 || length > Integer.MAX_VALUE - 8) {
                throw new IOException("WebSocket frame too long");
            }
            byte[] mask = null;
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            // Each payload byte is XORed with the mask byte at its index modulo 4.
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            switch (opcode) {
                case 0:
                case 1:
                case 2:
                    // A text or binary frame starts a new message; continuation frames (opcode 0)
                    // append to it. On the final frame only text messages reach the listener,
                    // binary ones are discarded.
                    if (opcode != 0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    if (fin) {
                        if (messageOpcode == NetworkRequest2.OP_TEXT) {
                            request.listener.onMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                        }
                        message.reset();
                    }
                    break;
                case NetworkRequest2.OP_CLOSE:
                    // The code is big-endian, so bytes 0x03 0xE8 give 1000; a payload shorter than
                    // two bytes gives 1005.
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    // Only the two code bytes are echoed back, never the reason text.
                    request.sendFrame(NetworkRequest2.frame(NetworkRequest2.OP_CLOSE, Arrays.copyOf(payload, Math.min(2, payload.length))));
                    request.listener.onDisconnect(code, reason);
                    return;
                case NetworkRequest2.OP_PING:
                    // The pong carries the ping's payload unchanged.
                    request.sendFrame(NetworkRequest2.frame(NetworkRequest2.OP_PONG, payload));
                    break;
                default:
                    // pong and unknown opcodes
                    break;
            }
        }
    }

    /**
     * Reads bytes up to LF, dropping every CR, and decodes them as UTF-8; the end of the stream
     * before an LF throws EOFException.
     */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    public static String acceptKey(String key) throws IOException {
        try {
            // SHA-1 of the key followed by GUID, Base64 without line breaks, which is what the
            // server must send back.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
