package zeph.ssl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * Drives an SSLEngine without blocking: the caller does the I/O and hands bytes in and out.
 * Received ciphertext that does not yet make a whole record is kept for the next call.
 */
public class SslHandler {
    private static final byte[] EMPTY = new byte[0];

    private final SSLEngine engine;
    /** Received ciphertext not yet unwrapped. */
    private byte[] inbound = EMPTY;
    private ByteBuffer appBuffer;
    private ByteBuffer netBuffer;
    private boolean handshakeComplete;

    public SslHandler(SSLEngine engine) {
        this.engine = engine;
        this.appBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        this.netBuffer = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /** Starts the handshake. */
    public void beginHandshake() throws SSLException {
        engine.beginHandshake();
    }

    /**
     * Feeds received handshake bytes (or none) and runs the handshake as far as it goes without
     * more input.
     *
     * @param input bytes read from the peer, or null
     * @return the bytes to send to the peer, possibly none
     * @throws SSLException if the handshake fails
     */
    public byte[] processHandshake(byte[] input) throws SSLException {
        if (input != null) {
            append(input);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!handshakeComplete) {
            HandshakeStatus status = engine.getHandshakeStatus();
            SSLEngineResult result;
            switch (status) {
                case NEED_TASK -> {
                    runTasks();
                    continue;
                }
                case NEED_WRAP -> result = wrap(ByteBuffer.allocate(0), out);
                case NEED_UNWRAP, NEED_UNWRAP_AGAIN -> {
                    result = unwrap();
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        return out.toByteArray();
                    }
                }
                default -> {
                    handshakeComplete = true;
                    continue;
                }
            }
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new SSLException("Connection closed during the handshake");
            }
            if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                handshakeComplete = true;
            }
        }
        return out.toByteArray();
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    /** @return the protocol ALPN selected, empty or null when none was */
    public String getApplicationProtocol() {
        return engine.getApplicationProtocol();
    }

    /**
     * @return the ciphertext received after the handshake's last message (application data sent
     *         along with it); it is no longer kept here
     */
    public byte[] getRemainingData() {
        byte[] remaining = inbound;
        inbound = EMPTY;
        return remaining;
    }

    /** Keeps ciphertext for the next decrypt. */
    public void setPendingCiphertext(byte[] data) {
        append(data);
    }

    /**
     * @param data ciphertext read from the peer
     * @return the plaintext of every whole record buffered so far, possibly none
     * @throws SSLException if a record is invalid
     */
    public byte[] decrypt(byte[] data) throws SSLException {
        append(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (inbound.length > 0) {
            SSLEngineResult result = unwrap();
            out.write(appBuffer.array(), 0, appBuffer.position());
            if (result.getStatus() != SSLEngineResult.Status.OK || result.bytesConsumed() == 0) {
                break;
            }
            if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                runTasks();
            }
        }
        return out.toByteArray();
    }

    /**
     * @param data plaintext to send
     * @return its records, as many as it takes
     * @throws SSLException if the engine is closed or fails
     */
    public byte[] encrypt(byte[] data) throws SSLException {
        ByteBuffer src = ByteBuffer.wrap(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (src.hasRemaining()) {
            if (wrap(src, out).getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new SSLException("Engine closed");
            }
        }
        return out.toByteArray();
    }

    /** @return the close_notify alert to send */
    public byte[] close() throws SSLException {
        engine.closeOutbound();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!engine.isOutboundDone()) {
            wrap(ByteBuffer.allocate(0), out);
        }
        return out.toByteArray();
    }

    /** @return whether the engine has something to send of its own (a key update or an alert) */
    public boolean hasPendingWrap() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP;
    }

    /** @return the bytes the engine has to send of its own */
    public byte[] processPendingWrap() throws SSLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (hasPendingWrap()) {
            wrap(ByteBuffer.allocate(0), out);
        }
        return out.toByteArray();
    }

    private void append(byte[] data) {
        int old = inbound.length;
        inbound = Arrays.copyOf(inbound, old + data.length);
        System.arraycopy(data, 0, inbound, old, data.length);
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Unwraps one record from the buffered ciphertext into appBuffer (cleared first). */
    private SSLEngineResult unwrap() throws SSLException {
        ByteBuffer in = ByteBuffer.wrap(inbound);
        SSLEngineResult result;
        while (true) {
            appBuffer.clear();
            result = engine.unwrap(in, appBuffer);
            if (result.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW) {
                break;
            }
            appBuffer = ByteBuffer.allocate(appBuffer.capacity() * 2);
        }
        inbound = Arrays.copyOfRange(inbound, in.position(), inbound.length);
        return result;
    }

    /** Wraps from src into one record and adds it to out. */
    private SSLEngineResult wrap(ByteBuffer src, ByteArrayOutputStream out) throws SSLException {
        SSLEngineResult result;
        while (true) {
            netBuffer.clear();
            result = engine.wrap(src, netBuffer);
            if (result.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW) {
                break;
            }
            netBuffer = ByteBuffer.allocate(netBuffer.capacity() * 2);
        }
        out.write(netBuffer.array(), 0, netBuffer.position());
        return result;
    }
}
