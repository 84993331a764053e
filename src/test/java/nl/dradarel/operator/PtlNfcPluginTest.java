/*
 * Drives PtlNfc through the bridge against Robolectric's NFC adapter, where launch has set the NFC
 * feature. It checks the status it reports, reader mode following pause and resume, and card
 * events, which reach the page only between start and stop. Each event is matched by the callback
 * id that addListener returned, so a missing event shows as a script without that id.
 */
package nl.dradarel.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

public class PtlNfcPluginTest extends AppTest {
    private ShadowNfcAdapter adapter() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    @Test
    public void statusComesFromTheAdapter() throws Exception {
        adapter().setEnabled(true);
        JSONObject status = call("PtlNfc", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertTrue(status.getBoolean("enabled"));

        // Without hardware, the plugin reports both available and enabled as false, even though
        // the adapter was enabled above.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        status = call("PtlNfc", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("available"));
        assertFalse(status.getBoolean("enabled"));
    }

    @Test
    public void readerModeIsOffOnlyWhilePaused() {
        // Launch ends resumed, so reader mode is already on.
        assertTrue(adapter().isInReaderMode());
        controller.pause();
        idle();
        assertFalse(adapter().isInReaderMode());
        controller.resume();
        idle();
        assertTrue(adapter().isInReaderMode());
    }

    @Test
    public void tagsGiveCardEventsOnlyBetweenStartAndStop() throws Exception {
        String listener = send("PtlNfc", "addListener", "{\"eventName\":\"card\"}");
        // The tag id bytes 0x04 0xA1 are expected back as the upper-case hex uid "04A1".
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1}, new int[0], new Bundle[0], 0);
        String card = "\"callbackId\":\"" + listener + "\"";

        adapter().dispatchTagDiscovered(tag);
        idle();
        // String.valueOf covers a null last script, as no script may have run yet.
        assertFalse(String.valueOf(lastScript()).contains(card));

        call("PtlNfc", "start", "{}");
        adapter().dispatchTagDiscovered(tag);
        // answer waits until the script for the listener's callback id runs, and this time an
        // event is expected.
        assertEquals("04A1", answer(listener).getJSONObject("data").getString("uid"));

        call("PtlNfc", "stop", "{}");
        adapter().dispatchTagDiscovered(tag);
        idle();
        assertFalse(lastScript().contains(card));
    }
}
