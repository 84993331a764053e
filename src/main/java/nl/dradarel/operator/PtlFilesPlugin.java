/*
 * Registers an empty Capacitor plugin under the name PtlFiles.
 */
package nl.dradarel.operator;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PtlFiles")
public class PtlFilesPlugin extends Plugin {
}
