/*
 * Exposes Modbus register writes and reads on PTL modules to the web app. Each call runs on one
 * background thread, so calls are handled one after another in arrival order without blocking the
 * UI thread, and all of them share one ModbusConnection. Requests are limited to fixed register
 * ranges per function code, and any error becomes a rejection carrying its message.
 */
package nl.dradarel.operator;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "PtlModbus")
public class PtlModbusPlugin extends Plugin {
    private static final int TIMEOUT_MS = 2000;

    /**
     * Inclusive register ranges: SLOT_STATUS, PUT_STATUS and PUT_COUNT are only readable with
     * function 4, PUT_TEXT is only writable, and SLOT_WORDS and PUT_MODE are readable with
     * function 3 and writable.
     */
    private static final int SLOT_WORDS_MIN = 17609;
    private static final int SLOT_WORDS_MAX = 17638;
    private static final int SLOT_STATUS_MIN = 16585;
    private static final int SLOT_STATUS_MAX = 16604;
    private static final int PUT_MODE_MIN = 17639;
    private static final int PUT_MODE_MAX = 17646;
    private static final int PUT_STATUS_MIN = 16605;
    private static final int PUT_STATUS_MAX = 16614;
    private static final int PUT_COUNT_MIN = 16385;
    private static final int PUT_COUNT_MAX = 16400;
    private static final int PUT_TEXT_MIN = 17409;
    private static final int PUT_TEXT_MAX = 17584;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ModbusConnection connection = new ModbusConnection(TIMEOUT_MS);

    @PluginMethod
    public void write(PluginCall call) {
        executor.execute(() -> {
            try {
                String host = host(call);
                int port = port(call);
                JSArray writes = call.getArray("writes");
                if (writes == null || writes.length() == 0 || writes.length() > 8) {
                    throw new IOException("Invalid Modbus write request.");
                }
                // Writes are checked and sent one at a time, so when a later entry is invalid or
                // fails, the earlier ones have already been written and the call is rejected
                // anyway.
                for (int i = 0; i < writes.length(); i++) {
                    JSONObject item = writes.getJSONObject(i);
                    int register = item.getInt("register");
                    int value = item.getInt("value");
                    boolean slotWord = register >= SLOT_WORDS_MIN && register <= SLOT_WORDS_MAX;
                    boolean mode = register >= PUT_MODE_MIN && register <= PUT_MODE_MAX;
                    boolean text = register >= PUT_TEXT_MIN && register <= PUT_TEXT_MAX;
                    if ((!slotWord && !mode && !text) || value < 0 || value > 0xFFFF) {
                        throw new IOException("Modbus register outside the PTL range.");
                    }
                    // Function 0x06 writes one register; register and value go big-endian, e.g.
                    // value 300 becomes the bytes 0x01, 0x2C.
                    connection.exchange(host, port, new byte[]{
                        0x06,
                        (byte) (register >> 8), (byte) register,
                        (byte) (value >> 8), (byte) value
                    });
                }
                call.resolve();
            } catch (Exception error) {
                call.reject(message(error));
            }
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        executor.execute(() -> {
            try {
                String host = host(call);
                int port = port(call);
                Integer function = call.getInt("fc");
                Integer register = call.getInt("register");
                Integer count = call.getInt("count");
                // Each check needs the whole block, from register to register plus count minus
                // one, inside one range; e.g. register SLOT_STATUS_MAX with count 2 fails.
                boolean slotWords = function != null && function == 3 && register != null && count != null
                    && register >= SLOT_WORDS_MIN
                    && register + count - 1 <= SLOT_WORDS_MAX;
                boolean slotStatus = function != null && function == 4 && register != null && count != null
                    && register >= SLOT_STATUS_MIN
                    && register + count - 1 <= SLOT_STATUS_MAX;
                boolean putMode = function != null && function == 3 && register != null && count != null
                    && register >= PUT_MODE_MIN
                    && register + count - 1 <= PUT_MODE_MAX;
                boolean putStatus = function != null && function == 4 && register != null && count != null
                    && ((register >= PUT_STATUS_MIN && register + count - 1 <= PUT_STATUS_MAX)
                        || (register >= PUT_COUNT_MIN && register + count - 1 <= PUT_COUNT_MAX));

                // count is only compared here once a range has matched, which already means it is
                // not null; without this check a zero or negative count could pass the range
                // checks above.
                if ((!slotWords && !slotStatus && !putMode && !putStatus) || count < 1 || count > 30) {
                    throw new IOException("Modbus read request outside the PTL range.");
                }

                byte[] answer = connection.exchange(host, port, new byte[]{
                    (byte) function.intValue(),
                    (byte) (register >> 8), (byte) register.intValue(),
                    0,
                    (byte) count.intValue()
                });
                // The answer is the function code, a byte count and two bytes per register, e.g.
                // count 2 gives length 6 with byte count 4.
                if (answer.length != 2 + count * 2 || (answer[1] & 0xFF) != count * 2) {
                    throw new IOException("Invalid register length in the Modbus answer.");
                }

                JSArray values = new JSArray();
                for (int i = 0; i < count; i++) {
                    // Each register is joined big-endian into an unsigned value from 0 to 65535.
                    values.put(((answer[2 + i * 2] & 0xFF) << 8) | (answer[3 + i * 2] & 0xFF));
                }
                JSObject result = new JSObject();
                result.put("values", values);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(message(error));
            }
        });
    }

    private static String host(PluginCall call) throws IOException {
        String host = call.getString("host", "");
        // Only letters, digits, dots and hyphens, 1 to 253 characters; the empty default fails, so
        // a missing host is rejected.
        if (!host.matches("[A-Za-z0-9.-]{1,253}")) {
            throw new IOException("Invalid address of the PTL module.");
        }
        return host;
    }

    private static int port(PluginCall call) throws IOException {
        Integer port = call.getInt("port");
        if (port == null || port < 1 || port > 65535) {
            throw new IOException("Invalid address of the PTL module.");
        }
        return port;
    }

    private static String message(Exception error) {
        return error.getMessage() != null ? error.getMessage() : "Modbus communication with the PTL module failed.";
    }

    @Override
    protected void handleOnDestroy() {
        connection.close();
        // Closing the connection first makes calls still queued on the executor fail with the
        // closed-connection error instead of opening new sockets.
        executor.shutdown();
    }
}
