/*
 * Reports NFC support and turns scanned tag IDs into "card" events for the web app. Reader mode is
 * switched on at load and on each resume and off at each pause, whatever start and stop say; those
 * two only decide whether tags produce events, and tags read while not listening are dropped.
 */
package nl.dradarel.operator;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PtlNfc")
public class PtlNfcPlugin extends Plugin {
    // Reader mode for NFC-A, NFC-B, NFC-F and NFC-V tags, without the NDEF check.
    private static final int FLAGS =
        NfcAdapter.FLAG_READER_NFC_A
            | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F
            | NfcAdapter.FLAG_READER_NFC_V
            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    /**
     * Volatile because plugin calls set it while the reader callback reads it.
     */
    private volatile boolean listening = false;

    @PluginMethod
    public void status(PluginCall call) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        JSObject result = new JSObject();
        result.put("available", adapter != null);
        // enabled is false when no adapter exists, so together with "available" it tells a missing
        // radio apart from one that is switched off.
        result.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        listening = true;
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        listening = false;
        call.resolve();
    }

    @Override
    public void load() {
        getActivity().runOnUiThread(this::enable);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        getActivity().runOnUiThread(this::enable);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        getActivity().runOnUiThread(this::disable);
    }

    private void enable() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        // Reader mode only applies while this activity is in the foreground, which is why it is
        // enabled again on each resume.
        if (adapter != null) adapter.enableReaderMode(getActivity(), this::onTag, FLAGS, null);
    }

    private void disable() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter != null) adapter.disableReaderMode(getActivity());
    }

    private void onTag(Tag tag) {
        if (!listening) return;

        byte[] id = tag.getId();
        if (id == null || id.length == 0) return;

        StringBuilder uid = new StringBuilder();
        // Two uppercase hex digits per byte, in tag order, e.g. the bytes 0x04 and 0xA1 give
        // "04A1".
        for (byte value : id) uid.append(String.format("%02X", value));

        JSObject event = new JSObject();
        event.put("uid", uid.toString());
        notifyListeners("card", event);
    }
}
