package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BayarPLNTest extends StandIn {
    private BayarPLN activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(BayarPLN.class).setup().get();
    }

    private void send(int button, String idpel) {
        send(activity, R.id.txt_idpel_pln, idpel, button, PIN);
    }

    private String text(int id) {
        return text(activity, id);
    }

    @Test
    public void checkShowsTheBillThenPayShowsTheReceipt() throws Exception {
        send(R.id.btncektagihanpln, "531100000001");
        waitFor(() -> !text(R.id.txthasilcekpln).isEmpty());
        assertTrue(text(R.id.txthasilcekpln).contains("\nNAMA:BUDI SANTOSO\nTARIF:R1\n"));
        assertTrue(text(R.id.txthasilcekpln).endsWith("\nTOTAL:154800\nSTANDMETER:00012540-00012710\nNOREF:-"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpaymentpln).getVisibility());

        send(R.id.btnpaypln, "531100000001");
        waitFor(() -> !text(R.id.txthasilbayarpln).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewhasilbayarpln).getVisibility());
        assertTrue(text(R.id.txthasilbayarpln).startsWith("CHOTA CELL\n\nSTRUK PEMBAYARAN TAGIHAN PLN\n\n"));
        assertTrue(text(R.id.txthasilbayarpln).matches("(?s).*\nTOTAL:154800\nSTANDMETER:00012540-00012710\nNOREF:\\d{12}\n.*"));
    }

    @Test
    public void aPinSavedForNoPromptIsSentWithoutAsking() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("chotapayment", Context.MODE_PRIVATE).edit()
                .putBoolean("tanpapin", true).putString("epin", PIN).commit();
        send(activity, R.id.txt_idpel_pln, "531100000001", R.id.btncektagihanpln, null);
        waitFor(() -> text(R.id.txthasilcekpln).contains("NAMA:BUDI SANTOSO"));
    }

    @Test
    public void aBillPaidOnceIsRefusedInTheInfoDialog() throws Exception {
        send(R.id.btnpaypln, "531100000002");
        waitFor(() -> !text(R.id.txthasilbayarpln).isEmpty());
        send(R.id.btnpaypln, "531100000002");
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("sudah dibayar"));
    }

    @Test
    public void printFetchesTheReceiptFormatsItAndPrintsOnTheChosenPrinter() throws Exception {
        send(R.id.btnpaypln, "531100000003");
        waitFor(() -> !text(R.id.txthasilbayarpln).isEmpty());
        BluetoothDevice[] printers = pairPrinters("Kitchen", "Counter Printer");

        activity.findViewById(R.id.btnprint).performClick();
        waitFor(() -> text(R.id.txthasilbayarpln).contains("STRUK PEMBAYARAN TAGIHAN LISTRIK"));
        String receipt = text(R.id.txthasilbayarpln);
        assertTrue(receipt.contains("ID PEL      : 531100000003\nNAMA        : AGUS WIBOWO\nTARIF       : R2\n"
                + "BLNTH       : DES2026\nSTANDMETER  : 00055010-00056900\n"));
        assertTrue(receipt.contains("RPTAG PLN   : Rp 1,250,000\nADMIN BANK  : Rp ....2,500\n"));
        assertTrue(receipt.contains("TOTAL BAYAR : Rp 1,252,500\n"));

        choosePrinter(activity, 1);
        assertEquals("\u001b!\u0000" + receipt + "\n\n\n", printed(printers[1]));
    }

    @Test
    public void withTheServerDownTheCheckAndTheReceiptSayTheyFailed() throws Exception {
        stopStandIn();
        failsToConnect(() -> send(R.id.btncektagihanpln, "531100000001"));
        failsToConnect(() -> activity.findViewById(R.id.btnprint).performClick());
    }
}
