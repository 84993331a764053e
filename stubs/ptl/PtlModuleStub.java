/*
 * Stand-in for a PTL (pick-to-light) module, the device that the app drives over Modbus TCP and
 * that these machines lack. A j2mod Modbus TCP slave with unit 1's register table, registers 0 to
 * 17646, which covers the PTL ranges 16385 to 17646: function 06 stores a value and echoes the
 * request, functions 03 and 04 answer from the same table, and j2mod gives its own exception reply
 * for anything else.
 */
package ptl;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;

public final class PtlModuleStub {
    private PtlModuleStub() {
    }

    /** Starts the module on 127.0.0.1 and the given port; ModbusSlaveFactory.close(slave) stops it. */
    public static ModbusSlave start(int port) throws Exception {
        SimpleProcessImage registers = new SimpleProcessImage(1);
        for (int i = 0; i <= 17646; i++) {
            SimpleRegister register = new SimpleRegister(0);
            registers.addRegister(register);
            registers.addInputRegister(register);
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 4, false);
        slave.addProcessImage(1, registers);
        slave.open();
        return slave;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("PTL module stand-in listening on 127.0.0.1:" + args[0]);
    }
}
