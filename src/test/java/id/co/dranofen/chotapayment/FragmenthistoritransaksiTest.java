package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FragmenthistoritransaksiTest extends StandIn {

    @Test
    public void historyListsReloadsAndPrintsAReceiptWithThePriceSet() throws Exception {
        String sn = post("prosesbelipulsa", "kodeproduk=S10&tujuan=081234567890").replaceAll(".*SN: (\\d+).*", "$1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listhistoritransaksi);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("S10.081234567890", ((TextView) row.findViewById(R.id.txtkodetujuan)).getText().toString());
        assertEquals("SN: " + sn, ((TextView) row.findViewById(R.id.txtsn)).getText().toString());

        // pull to refresh
        post("prosesbelipulsa", "kodeproduk=X25&tujuan=087712345678");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swip_refresh_trx);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.performItemClick(null, 1, 1);
        TextView receipt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.printdetailpulsa);
        assertTrue(receipt.getText().toString().startsWith("STRUK PEMBELIAN PULSA\n\nCHOTA CELL\nWaktu     : "));
        assertTrue(receipt.getText().toString().contains("\nPulsa     : S10\nNo HP     : 081234567890\n"
                + "Harga     : Rp.0\n\nNo Seri   : " + sn + "\n"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnsethargastrukpulsa).performClick();
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(price).getView()).setText("12000");
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(receipt.getText().toString().contains("Harga     : Rp.12000\n"));

        BluetoothDevice[] printers = pairPrinters("Counter Printer");
        receipt.getRootView().findViewById(R.id.btnprintpulsa).performClick();
        choosePrinter(activity, 0);
        assertEquals("\u001b!\u0000" + receipt.getText() + "\n\n\n", printed(printers[0]));
    }

    @Test
    public void withBluetoothOffTheReceiptWaitsUntilItIsTurnedOnThenPrints() throws Exception {
        post("prosesbelipulsa", "kodeproduk=S10&tujuan=081234567890");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listhistoritransaksi);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        TextView receipt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.printdetailpulsa);
        BluetoothDevice[] printers = pairPrinters("Counter Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        receipt.getRootView().findViewById(R.id.btnprintpulsa).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        choosePrinter(activity, 0);
        assertEquals("\u001b!\u0000" + receipt.getText() + "\n\n\n", printed(printers[0]));
    }
}
