package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class belitokenplnTest extends StandIn {
    private belitokenpln activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(belitokenpln.class).setup().get();
    }

    private int cardColor(GridView grid, int position) {
        return ((ColorDrawable) grid.getChildAt(position).findViewById(R.id.layback).getBackground()).getColor();
    }

    @Test
    public void checkMeterBuyChosenNominalThenPrintTheTokenReceipt() throws Exception {
        send(activity, R.id.txt_idpel_token, "14200000001", R.id.btncektagihantoken, PIN);
        waitFor(() -> !text(activity, R.id.txthasilcektoken).isEmpty());
        assertEquals("IDPEL:14200000001\nNAMA:ANDI SAPUTRA\nTARIF:R1\nDAYA:900",
                text(activity, R.id.txthasilcektoken).replaceAll("\n+", "\n"));

        chooseNominal(0);
        chooseNominal(1);
        GridView grid = activity.findViewById(R.id.gridviewTOKEN);
        assertEquals(Color.parseColor("#4CAF50"), cardColor(grid, 1));
        assertEquals(Color.parseColor("#E0E0E0"), cardColor(grid, 0));

        activity.findViewById(R.id.btnpaytoken).performClick();
        confirm(PIN);
        waitFor(() -> !text(activity, R.id.txthasilbayartoken).isEmpty());
        String bought = text(activity, R.id.txthasilbayartoken);
        assertTrue(bought, bought.matches("(?s)IDPEL:14200000001\nNAMA:ANDI SAPUTRA\nTARIF:R1/900\nKWH:36.98\nTOKEN:\\d{20}"
                .replace("\n", "\n+")));
        String token = bought.substring(bought.indexOf("TOKEN:") + 6);

        BluetoothDevice[] printers = pairPrinters("BlueTooth Printerx");
        activity.findViewById(R.id.btntutuptoken).performClick();
        waitFor(() -> text(activity, R.id.txthasilbayartoken).contains("STRUK PEMBELIAN TOKEN PLN"));
        String receipt = text(activity, R.id.txthasilbayartoken);
        assertTrue(receipt, receipt.contains("ID PEL  : 14200000001\nNAMA    : ANDI SAPUTRA\nTARIF   : R1/900\n"
                + "JMLKWH  : 36.98\nDENOM   : ...50,000\nADMIN   : ....2,000\n----------------------\n"
                + "BAYAR   : ...52,000\n\nTOKEN: " + token + "\n"));
        // the printer of that name is printed to without a choice
        assertEquals("\u001b!\u0000" + receipt + "\n\n\n", printed(printers[0]));
    }

    private void chooseNominal(int position) {
        GridView grid = activity.findViewById(R.id.gridviewTOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void aWrongPinIsRefusedInTheInfoDialog() throws Exception {
        chooseNominal(0);
        send(activity, R.id.txt_idpel_token, "14200000002", R.id.btnpaytoken, "999999");
        waitFor(() -> "PIN salah".equals(dialogMessage()));
    }

    @Test
    public void withBluetoothOffTheReceiptWaitsUntilItIsTurnedOnThenPrints() throws Exception {
        post("prosesbelitoken", "kodeproduk=PLNT20&tujuan=14200000002");
        send(activity, R.id.txt_idpel_token, "14200000002", R.id.btncektagihantoken, PIN);
        waitFor(() -> !text(activity, R.id.txthasilcektoken).isEmpty());
        BluetoothDevice[] printers = pairPrinters("BlueTooth Printerx");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        activity.findViewById(R.id.btntutuptoken).performClick();
        waitFor(() -> text(activity, R.id.txthasilbayartoken).contains("STRUK PEMBELIAN TOKEN PLN"));
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("\u001b!\u0000" + text(activity, R.id.txthasilbayartoken) + "\n\n\n", printed(printers[0]));
    }

    @Test
    public void withTheServerDownTheCheckTheBuyAndTheReceiptSayTheyFailed() throws Exception {
        stopStandIn();
        failsToConnect(() -> send(activity, R.id.txt_idpel_token, "14200000001", R.id.btncektagihantoken, PIN));
        chooseNominal(1);
        failsToConnect(() -> send(activity, R.id.txt_idpel_token, "14200000001", R.id.btnpaytoken, PIN));
        failsToConnect(() -> activity.findViewById(R.id.btntutuptoken).performClick());
    }
}
