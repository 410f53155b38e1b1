package id.co.dranofen.chotapayment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Each test runs against a fresh stand-in server on the port of Appconfig.API_URL. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {
    static final String PIN = "123456";
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        server = StubServer.start(8089, Paths.get("stubs/data.txt"));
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

    /** Types the PIN (when not null) into the latest confirmation and answers Yes. */
    static void confirm(String pin) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (pin != null) ((EditText) dialog.findViewById(R.id.txtpindialog)).setText(pin);
        Button yes = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
