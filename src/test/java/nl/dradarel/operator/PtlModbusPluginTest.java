/*
 * Runs PtlModbus read and write calls through the bridge against a j2mod module stub on a free
 * local port, and checks round trips and the refusal of registers outside the PTL ranges. Each
 * test gets a new stub, which is started before it and closed after it, so register values never
 * carry over between tests.
 */
package nl.dradarel.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ptl.PtlModuleStub;

public class PtlModbusPluginTest extends AppTest {
    private ModbusSlave module;
    private String address;

    @Before
    public void startModule() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a free port, which the stub then
        // binds.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        module = PtlModuleStub.start(port);
        // JSON members shared by every call's options.
        address = "\"host\":\"127.0.0.1\",\"port\":" + port;
    }

    @After
    public void stopModule() {
        ModbusSlaveFactory.close(module);
    }

    @Test
    public void readGivesBackTheRegistersWritten() throws Exception {
        JSONObject write = call("PtlModbus", "write", "{" + address
            + ",\"writes\":[{\"register\":17609,\"value\":1234},{\"register\":17610,\"value\":65535}]}");
        assertTrue(write.toString(), write.getBoolean("success"));

        JSONObject read = call("PtlModbus", "read", "{" + address + ",\"fc\":3,\"register\":17609,\"count\":2}");
        assertEquals("[1234,65535]", read.getJSONObject("data").getJSONArray("values").toString());
    }

    @Test
    public void refusesRegistersOutsideThePtlRanges() throws Exception {
        // 16385 is a function 4 range, so function 3 may not read it.
        JSONObject read = call("PtlModbus", "read", "{" + address + ",\"fc\":3,\"register\":16385,\"count\":1}");
        assertFalse(read.getBoolean("success"));
        assertEquals("Modbus read request outside the PTL range.", read.getJSONObject("error").getString("message"));

        // Writes are checked against the ranges too, with their own message.
        JSONObject write = call("PtlModbus", "write", "{" + address + ",\"writes\":[{\"register\":16385,\"value\":1}]}");
        assertEquals("Modbus register outside the PTL range.", write.getJSONObject("error").getString("message"));
    }
}
