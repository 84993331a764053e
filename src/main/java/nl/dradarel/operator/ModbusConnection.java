/*
 * Sends Modbus TCP requests to PTL modules and returns the response PDU, keeping one socket per
 * host and port open between calls. exchange is synchronized, so requests on one instance go out
 * one at a time and share one transaction counter, and it retries once when a reused socket turns
 * out to be dead. A daemon watchdog thread enforces an overall deadline per exchange by closing
 * the socket, and an AtomicBoolean shared with it decides whether the answer or the deadline won.
 * After close, every exchange fails.
 */
package nl.dradarel.operator;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

final class ModbusConnection implements AutoCloseable {
    private static final int UNIT_ID = 1;

    /**
     * Keyed by "host:port"; a socket is closed and removed whenever an exchange on it fails, so
     * the next call opens a new one.
     */
    private final Map<String, Socket> sockets = new ConcurrentHashMap<>();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "ptl-modbus-deadline");
        thread.setDaemon(true);
        return thread;
    });
    private final int timeout;
    private final Supplier<Socket> socketFactory;
    /**
     * Wraps at 16 bits, so 65535 plus one becomes 0; only changed under the exchange lock.
     */
    private int transactionId;
    private volatile boolean closed;

    ModbusConnection(int timeout, Supplier<Socket> socketFactory) {
        this.timeout = timeout;
        this.socketFactory = socketFactory;
    }

    ModbusConnection(int timeout) {
        this(timeout, Socket::new);
    }

    /**
     * Only a StaleConnection triggers the second attempt; the first attempt has already closed and
     * removed the dead socket, so the retry connects afresh, and any error from it is thrown as
     * is.
     */
    synchronized byte[] exchange(String host, int port, byte[] pdu) throws IOException {
        try {
            return exchangeOnce(host, port, pdu);
        } catch (StaleConnection stale) {
            return exchangeOnce(host, port, pdu);
        }
    }

    private byte[] exchangeOnce(String host, int port, byte[] pdu) throws IOException {
        String key = host + ":" + port;
        if (closed) throw new IOException("Modbus connection is closed.");
        Socket socket = sockets.get(key);
        if (socket == null || socket.isClosed()) {
            socket = socketFactory.get();
            sockets.put(key, socket);
        }
        // A socket that was already connected may have been dropped by the module since the last
        // call; this flag is what allows the one retry in exchange.
        boolean reused = socket.isConnected();
        Socket current = socket;
        AtomicBoolean finished = new AtomicBoolean();
        // Closes the socket when the whole exchange exceeds the timeout.
        ScheduledFuture<?> deadline = watchdog.schedule(() -> {
            if (finished.compareAndSet(false, true)) closeSocket(current);
        }, timeout, TimeUnit.MILLISECONDS);
        try {
            if (!socket.isConnected()) {
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(timeout);
                try {
                    socket.connect(new InetSocketAddress(host, port), timeout);
                } catch (IOException e) {
                    throw new IOException("No connection to PTL module " + key + ". Check the network and IP address.");
                }
                sockets.put(key, socket);
            }

            // Builds the MBAP header: transaction id in bytes 0 and 1, protocol id 0 in bytes 2
            // and 3, and in byte 5 the count of unit id plus PDU bytes, which is 6 for a five byte
            // write PDU.
            transactionId = (transactionId + 1) & 0xFFFF;
            byte[] frame = new byte[7 + pdu.length];
            frame[0] = (byte) (transactionId >> 8);
            frame[1] = (byte) transactionId;
            frame[5] = (byte) (pdu.length + 1);
            frame[6] = UNIT_ID;
            System.arraycopy(pdu, 0, frame, 7, pdu.length);
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[6];
            in.readFully(header);
            int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
            // The length covers the unit id and at least the function code, hence the minimum of
            // 2.
            if (header[0] != frame[0] || header[1] != frame[1] || length < 2 || length > 260) {
                throw new IOException("The Modbus answer does not belong to the request.");
            }
            byte[] answer = new byte[length];
            in.readFully(answer);

            byte[] result = new byte[length - 1];
            System.arraycopy(answer, 1, result, 0, result.length);
            // A Modbus exception reply carries the request function code with the high bit set,
            // e.g. 0x83 for a read with code 0x03, followed by the exception code.
            if ((result[0] & 0xFF) == (pdu[0] | 0x80)) {
                throw new IOException("The PTL module refuses the Modbus request (exception "
                    + (result.length > 1 ? result[1] : 0) + ").");
            }
            if (result[0] != pdu[0]) {
                throw new IOException("Unexpected Modbus function code from the PTL module.");
            }
            // A single register write (0x06) is confirmed by the module echoing the request PDU
            // byte for byte.
            if (pdu[0] == 0x06 && !Arrays.equals(result, pdu)) {
                throw new IOException("The PTL module did not confirm the write request.");
            }
            // If the watchdog already claimed the flag, it has closed the socket, so the answer is
            // dropped and reported as a timeout.
            if (!finished.compareAndSet(false, true)) throw new SocketTimeoutException();
            return result;
        } catch (IOException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
            sockets.remove(key);
            if (finished.get() || e instanceof SocketTimeoutException) {
                throw new IOException("PTL module " + host + " gives no Modbus answer.");
            }
            if (reused && (e instanceof EOFException || e instanceof SocketException)) {
                throw new StaleConnection(e);
            }
            throw e;
        } finally {
            finished.set(true);
            deadline.cancel(false);
        }
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        for (Socket socket : sockets.values()) {
            closeSocket(socket);
        }
        sockets.clear();
        watchdog.shutdown();
    }

    private static final class StaleConnection extends IOException {
        StaleConnection(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
