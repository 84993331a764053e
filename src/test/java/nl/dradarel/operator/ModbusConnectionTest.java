/*
 * Drives ModbusConnection against local sockets to check each failure's message and its reconnect.
 * The failures come from a listener that never answers, from a closed port and from the j2mod
 * module stub refusing a register. A hand-written socket module checks that a second exchange
 * recovers once the module has closed the reused socket.
 */
package nl.dradarel.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ptl.PtlModuleStub;

public class ModbusConnectionTest {
    /**
     * A function 06 (write single register) request PDU, which the module stub and the echo module
     * both send back unchanged on success.
     */
    private static final byte[] WRITE = {0x06, 0x44, (byte) 0xC9, 0x00, 0x07};

    /**
     * Makes one exchange on a connection of its own, requires an IOException and returns its
     * message; try-with-resources closes the connection in every case.
     */
    private static String failure(int port, byte[] pdu) {
        try (ModbusConnection connection = new ModbusConnection(300)) {
            return assertThrows(IOException.class, () -> connection.exchange("127.0.0.1", port, pdu)).getMessage();
        }
    }

    @Test
    public void failuresGiveTheirOwnMessages() throws Exception {
        int port;
        // Accepted by the kernel's backlog, but never answered.
        try (ServerSocket silent = new ServerSocket(0)) {
            port = silent.getLocalPort();
            assertEquals("PTL module 127.0.0.1 gives no Modbus answer.", failure(port, WRITE));
        }
        // The listener is closed here, so the same port now refuses the connection.
        assertEquals("No connection to PTL module 127.0.0.1:" + port + ". Check the network and IP address.",
            failure(port, WRITE));

        // The stub binds the port freed above, so a connection now gets a real Modbus exception
        // reply.
        ModbusSlave module = PtlModuleStub.start(port);
        try {
            // Register 20000 lies beyond the module's table.
            assertEquals("The PTL module refuses the Modbus request (exception 2).",
                failure(port, new byte[]{0x03, 0x4E, 0x20, 0x00, 0x01}));
        } finally {
            ModbusSlaveFactory.close(module);
        }
    }

    @Test
    public void retriesOnceOnAFreshSocketWhenTheModuleClosedTheReusedOne() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // The echo module counts accepted sockets, so the count shows how many sockets the client
        // opened.
        try (ServerSocket server = new ServerSocket(0); ModbusConnection connection = new ModbusConnection(2000)) {
            // Echoes one request, which confirms a write, then closes the connection.
            Thread module = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            connections.incrementAndGet();
                            // 7 bytes of Modbus TCP header plus the 5-byte PDU: 12 bytes, one
                            // request exactly.
                            byte[] frame = new byte[7 + WRITE.length];
                            new DataInputStream(socket.getInputStream()).readFully(frame);
                            socket.getOutputStream().write(frame);
                        }
                    }
                } catch (IOException closed) {
                }
            });
            module.start();
            int port = server.getLocalPort();
            assertArrayEquals(WRITE, connection.exchange("127.0.0.1", port, WRITE));
            // The reused socket was closed by the module after the first echo, so this exchange
            // only succeeds by reconnecting once.
            assertArrayEquals(WRITE, connection.exchange("127.0.0.1", port, WRITE));
            // Exactly 2: one socket per exchange, with no further retries.
            assertEquals(2, connections.get());
        }
    }
}
