/*
 * Robolectric tests that drive the scanning screen with simulated Stethoscope devices, then follow
 * the intent it starts into GraphNewActivity and check the link state that screen shows. Each test
 * makes devices advertise, waits just past GlobalModule.SCAN_PERIOD so the scan has finished, and
 * then reads the dialogs, toasts, connections and next started activity it left. The helpers are
 * meant to run in order: scan, then graphFrom to take the started intent, then assertLink on the
 * graph it builds. A stored auto-pair address in SaveSharedPreference and the Settings switch
 * decide whether the scan connects straight away, offers a default or lists the devices.
 */
package com.talvoto.android.activities;

import static com.talvoto.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.talvoto.android.AppTestSupport;
import com.talvoto.android.R;
import com.talvoto.android.device.Stethoscope;
import com.talvoto.android.helper.BleService;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Pairing with the stethoscope from the scanning screen, and the link as the graph screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Two fixed addresses in Bluetooth address form, so devices can be told apart in dialog text
     * and in the stored default.
     */
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same AppTestSupport state rather
        // than one left behind by an earlier test.
        AppTestSupport.freshProcess();
        AppTestSupport.bluetoothPhone();
    }

    private static ScanningActivity openScanning() {
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        // Lets work the activity queued while starting run before the caller goes on.
        AppTestSupport.idle();
        return scanning;
    }

    /**
     * Opens the scanning screen while the given devices advertise, and lets the scan run out.
     */
    private static ScanningActivity scan(Stethoscope... devices) {
        ScanningActivity scanning = openScanning();
        for (Stethoscope device : devices) {
            // Devices advertise only after the screen is open, so the scan that the screen started
            // is the one that hears them.
            device.advertise();
        }
        // Waiting 100 ms beyond SCAN_PERIOD moves the clock past the scan's end, so its outcome
        // (toast, dialog, connection or next activity) has already happened when this returns.
        AppTestSupport.wait(Duration.ofMillis(GlobalModule.SCAN_PERIOD + 100));
        return scanning;
    }

    private static GraphNewActivity graphFrom(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity sees the following intent or null, not this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(GraphNewActivity.class.getName(), next.getComponent().getClassName());
        // The graph is built from the very intent the scanning screen started, so any extras it
        // set reach GraphNewActivity.
        return Robolectric.buildActivity(GraphNewActivity.class, next).setup().get();
    }

    private static void assertLink(boolean connected, GraphNewActivity graph) {
        ImageView icon = graph.findViewById(R.id.bluetoothImageView);
        // The link is checked three ways: the icon must come from blue_paired when connected and
        // red_pair otherwise, and the record and freeze buttons must be enabled exactly when
        // connected.
        assertEquals(connected ? R.drawable.blue_paired : R.drawable.red_pair,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(connected, graph.findViewById(R.id.recordButtonBackground).isEnabled());
        assertEquals(connected, graph.findViewById(R.id.freezeButtonBackground).isEnabled());
    }

    private static boolean switchOnAlertShowing() {
        // Every dialog shown so far is checked, not only the latest, because another dialog may
        // have been shown after the alert; a dialog matches only if it is still showing and its
        // message equals switch_on_bluetooth_msg.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && app().getString(R.string.switch_on_bluetooth_msg)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A connected graph: one device in range, already stored as the default.
     */
    private static GraphNewActivity connectedGraph(Stethoscope device) {
        // Storing the device's address first makes it the default, so the scan connects without a
        // picker; the notifying check makes sure the link is live before the test acts on the
        // graph.
        SaveSharedPreference.setPrefAutoPair(app(), device.getDevice().getAddress());
        GraphNewActivity graph = graphFrom(scan(device));
        assertTrue(device.isNotifying());
        return graph;
    }

    @Test
    public void noDeviceInRangeOpensTheGraphUnconnected() {
        ScanningActivity scanning = scan();

        // With nothing in range, the scan ends with the no_talvoto toast and still opens the
        // graph, unconnected.
        assertEquals(app().getString(R.string.no_talvoto), ShadowToast.getTextOfLatestToast());
        assertLink(false, graphFrom(scanning));
    }

    @Test
    public void oneDeviceConnectsIsOfferedAsDefaultAndItsSamplesReachTheGraph() {
        Stethoscope device = new Stethoscope("TalvoTo", A);
        device.advertise(); // heard before and during the scan, it is still one device
        ScanningActivity scanning = scan(device);

        assertTrue(device.isNotifying());
        // With no stored default and a single device, the scan connects and then offers that
        // device as the default, naming it as "name (address)".
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.default_dialog, "TalvoTo (" + A + ")"),
                shadowOf(offer).getMessage().toString());
        // Accepting the offer stores A as the auto-pair address.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(A, SaveSharedPreference.getPrefAutoPair(app()));

        GraphNewActivity graph = graphFrom(scanning);
        assertLink(true, graph);
        // Each array sent becomes points in its own series: 2 ECG values, 2 HS values and 1 murmur
        // value give series sizes 2, 2 and 1.
        device.send(new int[]{2437, 2000}, new int[]{40, 20}, new int[]{10});
        assertEquals(2, graph.ecgSeries.data.size());
        assertEquals(2, graph.hsSeries.data.size());
        assertEquals(1, graph.murSeries.data.size());
    }

    @Test
    public void twoDevicesGoStraightToTheStoredDefaultEvenAfterAutoPairWasSwitchedOffAndOn() {
        Stethoscope a = new Stethoscope("TalvoTo", A), b = new Stethoscope("TalvoTo", B);
        // B is stored as the default before the switch is clicked twice, so the switch ends where
        // it began and the stored address must still be there.
        SaveSharedPreference.setPrefAutoPair(app(), B);
        View auto = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.swtAuto);
        auto.performClick();
        auto.performClick();

        // With A and B both in range, only the stored B is connected.
        assertLink(true, graphFrom(scan(a, b)));
        assertTrue(b.isNotifying());
        assertFalse(a.isConnected());
    }

    @Test
    public void twoDevicesWithoutADefaultAreListedAndTheChosenOneConnects() {
        Stethoscope a = new Stethoscope("Ward 1", A), b = new Stethoscope("Ward 2", B);
        scan(a, b);

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists the devices in the order they advertised, each as "name (address)".
        assertEquals("Ward 1 (" + A + ")", picker.getListView().getAdapter().getItem(0));
        assertEquals("Ward 2 (" + B + ")", picker.getListView().getAdapter().getItem(1));
        // Choosing row 1 connects B only, and that choice is then offered as the default.
        shadowOf(picker).clickOnItem(1);
        AppTestSupport.idle();
        assertTrue(b.isNotifying());
        assertFalse(a.isConnected());
        assertEquals(app().getString(R.string.default_dialog, "Ward 2 (" + B + ")"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withAutoPairDisabledInSettingsEvenOneDeviceIsPicked() {
        Stethoscope device = new Stethoscope("TalvoTo", A);
        // A single click on swtAuto turns auto-pair off before the scan.
        Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.swtAuto).performClick();

        ScanningActivity scanning = scan(device);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Even one device is then shown in a one-row picker, and nothing connects until a row is
        // chosen.
        assertEquals(1, picker.getListView().getAdapter().getCount());
        assertFalse(device.isConnected());
        shadowOf(picker).clickOnItem(0);
        AppTestSupport.idle();
        assertTrue(device.isNotifying());
        assertLink(true, graphFrom(scanning));
    }

    @Test
    public void skipPairingOpensTheGraphUnconnectedAndNoResultFollows() {
        Stethoscope device = new Stethoscope("TalvoTo", A);
        ScanningActivity scanning = openScanning();
        // The device advertises while the scan is still running, so pairing is skipped before the
        // scan has an outcome.
        device.advertise();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertLink(false, graphFrom(scanning));
        // Waiting past the scan period shows that the abandoned scan leaves no toast, starts no
        // second activity and connects nothing.
        AppTestSupport.wait(Duration.ofMillis(GlobalModule.SCAN_PERIOD + 100));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanning).getNextStartedActivity());
        assertFalse(device.isConnected());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenScans() {
        // Bluetooth is off when the screen opens, so it asks to turn it on instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Stethoscope device = new Stethoscope("TalvoTo", A);
        // A stored default lets the scan connect straight away once Bluetooth is on.
        SaveSharedPreference.setPrefAutoPair(app(), A);
        ScanningActivity scanning = openScanning();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn On Bluetooth", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The positive button starts the standard ACTION_REQUEST_ENABLE request, which the test
        // answers itself below.
        Intent request = shadowOf(scanning).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is enabled and the device advertising before RESULT_OK is delivered, since
        // that result is what lets the scan go ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device.advertise();
        shadowOf(scanning).receiveResult(request, Activity.RESULT_OK, null);
        AppTestSupport.wait(Duration.ofMillis(GlobalModule.SCAN_PERIOD + 100));
        assertTrue(device.isNotifying());
        assertLink(true, graphFrom(scanning));
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are off, so no location source is left and the screen
        // asks for one; its positive button opens the location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ScanningActivity scanning = openScanning();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is turned Off.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(scanning).getNextStartedActivity().getAction());
    }

    @Test
    public void theBluetoothIconDisconnectsALiveLinkWithoutAnAlert() {
        Stethoscope device = new Stethoscope("TalvoTo", A);
        GraphNewActivity graph = connectedGraph(device);

        // Tapping the icon on a live link disconnects it; the graph returns to the unconnected
        // state, and no switch-on alert appears because the user asked for the disconnect.
        graph.findViewById(R.id.bluetoothImageView).performClick();
        AppTestSupport.idle();
        assertFalse(device.isConnected());
        assertLink(false, graph);
        assertFalse(switchOnAlertShowing());
    }

    @Test
    public void aDroppedLinkAlertsAndOkStopsTheServiceAndPairsAgain() {
        Stethoscope device = new Stethoscope("TalvoTo", A);
        GraphNewActivity graph = connectedGraph(device);

        // dropLink loses the link from the device's side, unlike the tap above, and this is what
        // brings up the switch-on alert.
        device.dropLink();
        AppTestSupport.idle();
        assertTrue(switchOnAlertShowing());
        // The alert's negative button stops BleService and hands over to pairing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(BleService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Handed over to pairing, the graph finishes, so pairing again leaves no old graph behind.
        Intent next = shadowOf(graph).peekNextStartedActivity();
        AppTestSupport.assertOpened(graph, ScanningActivity.class);
        // The service still holds the dropped link's serial manager: the scan starts from that branch.
        Robolectric.buildActivity(ScanningActivity.class, next).setup();
        AppTestSupport.idle();
        // Once the new scan has run its course, the same device is notifying again.
        AppTestSupport.wait(Duration.ofMillis(GlobalModule.SCAN_PERIOD + 100));
        assertTrue(device.isNotifying());
    }
}
