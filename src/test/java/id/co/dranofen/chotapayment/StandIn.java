/*
 * Base class for the Robolectric tests. Before each test it starts a fresh StubServer on port 8089
 * from stubs/data.txt and presets the reseller data that MainActivity would load; after the test
 * it stops the server, so balances, payments and tokens never carry over between tests. The static
 * helpers drive the app from the test thread: waitFor idles the main looper while network work
 * finishes, confirm answers the PIN dialog and post creates server state directly. The Bluetooth
 * helpers pair shadow printers, answer the printer choice and read back what was printed.
 */
package id.co.dranofen.chotapayment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Each test runs against a fresh stand-in server on the port of Appconfig.API_URL. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {
    static final String PIN = "123456";
    /**
     * Kept so that stopStandIn can stop it, both after each test and partway through a test to
     * make the server unreachable.
     */
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // 8089 has to be the port in Appconfig.API_URL; the data path is relative, so it resolves
        // against the working directory of the test run.
        server = StubServer.start(8089, Paths.get("stubs/data.txt"));
        setReseller((GlobalVariable) RuntimeEnvironment.getApplication());
    }

    /** What MainActivity loads from datareseller at the start; MainActivityTest leaves it to MainActivity. */
    void setReseller(GlobalVariable app) {
        // The same values MainActivityTest expects MainActivity to load from datareseller, so
        // screens opened directly behave as they would after a normal start.
        app.setNamareseller("CHOTA CELL");
        app.setKodeawalanPLN("PLNT");
        app.setIdoperatorgopay("11");
        app.setIdoperatorgrab("12");
        app.setIdoperatorEmoney("13");
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, while the app's requests go to the stand-in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Does what the action starts while the stand-in is down, and waits for the app to say so. */
    static void failsToConnect(Runnable action) throws InterruptedException {
        // Clearing first means an earlier toast with the same text cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        waitFor(() -> "Error connecting to Server".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the PIN (when not null) into the latest confirmation and answers Yes. */
    static void confirm(String pin) {
        // Idling first lets the work posted by the tap create and show the dialog before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (pin != null) ((EditText) dialog.findViewById(R.id.txtpindialog)).setText(pin);
        // Screens use either the framework or the support AlertDialog, so both casts are covered;
        // any other dialog type throws ClassCastException here.
        Button yes = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        // Idles again so that work posted by the Yes handler runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a form to the stand-in as a device would, to make what a test needs there (a payment, a purchase). */
    static String post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Appconfig.API_URL + path).openConnection();
        connection.setRequestMethod("POST");
        // The header is the MD5 of the key followed by the uuid that the body sends as "setup", so
        // the two must change together.
        connection.setRequestProperty("Authorization", BayarPLN.md5(Appconfig.API_KEY + "setup"));
        connection.setDoOutput(true);
        // The caller's form must already be URL-encoded; it is appended as-is after the uuid and
        // the PIN.
        connection.getOutputStream().write(("uuid=setup&pin=" + PIN + "&" + form).getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Types the value into the field, taps the button and confirms with the PIN. */
    static void send(Activity activity, int field, String value, int button, String pin) {
        ((EditText) activity.findViewById(field)).setText(value);
        activity.findViewById(button).performClick();
        confirm(pin);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog while it shows, else null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one has been dismissed.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Pairs the printers, by name, in this order; the platform grants a pre-12 app Bluetooth. */
    static BluetoothDevice[] pairPrinters(String... names) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Addresses end in :50, :51 and so on, so they stay distinct and valid only for up to
            // ten names.
            devices[i] = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(devices[i]).setName(names[i]);
        }
        // A LinkedHashSet keeps the bonded set in the order of the arguments.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
        return devices;
    }

    /** Takes the printer choice that the caller asked for, taps the printer at that row and hands the answer back. */
    static void choosePrinter(Activity caller, int row) {
        // Throws a NullPointerException if the caller started nothing for a result.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(
                id.co.dranofen.chotapayment.utils.ListPairedDevicesActivity.class, request).setup().get();
        ListView devices = list.findViewById(R.id.listpaireddevices);
        devices.performItemClick(null, row, row);
        // Hands the list activity's result code and intent back to the caller, as the platform
        // would once the list finishes.
        shadowOf(caller).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** What the app sent to the printer's socket. */
    static String printed(BluetoothDevice printer) throws IOException {
        // The UUID is the standard Serial Port Profile id, used to open the socket to the printer.
        return new String(shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink().readAllBytes(),
                StandardCharsets.US_ASCII);
    }
}
