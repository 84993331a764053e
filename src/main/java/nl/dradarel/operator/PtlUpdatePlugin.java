/*
 * Registers an empty Capacitor plugin under the name PtlUpdate.
 */
package nl.dradarel.operator;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PtlUpdate")
public class PtlUpdatePlugin extends Plugin {
}
