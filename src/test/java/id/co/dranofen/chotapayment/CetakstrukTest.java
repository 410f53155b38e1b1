package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class CetakstrukTest extends StandIn {
    private Cetakstruk activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Cetakstruk.class).setup().get();
    }

    private String cek(int kind, String idpel, String admin) throws Exception {
        ((Spinner) activity.findViewById(R.id.spinner_cetak)).setSelection(kind);
        ((EditText) activity.findViewById(R.id.txtidpelcetakstruk)).setText(idpel);
        ((EditText) activity.findViewById(R.id.txtadminbank_cetakstruk)).setText(admin);
        ShadowToast.reset();
        activity.findViewById(R.id.btncekstruk).performClick();
        waitFor(() -> activity.findViewById(R.id.hasilcekcetak).getVisibility() == View.VISIBLE
                || ShadowToast.getTextOfLatestToast() != null);
        return text(activity, R.id.txthasilcek);
    }

    private static String noref(String reply) throws Exception {
        return new JSONObject(reply).getString("msg").replaceAll("(?s).*NOREF:(\\d+).*", "$1");
    }

    @Test
    public void eachKindOfReceiptIsFetchedFormattedAndPrinted() throws Exception {
        cek(2, "0215550102", "2500");
        assertEquals("Struk TELKOM 0215550102 tanggal " + new java.text.SimpleDateFormat("dd-MM-yyyy")
                .format(new java.util.Date()) + " tidak ditemukan", ShadowToast.getTextOfLatestToast());

        String token = new JSONObject(post("prosesbelitoken", "kodeproduk=PLNT20&tujuan=14200000002"))
                .getString("msg").replaceAll(".*TOKEN:", "");
        String pln = noref(post("ppob", "kodeproduk=PLN&tujuan=531100000002&jenis=6"));
        String telkom = noref(post("ppob", "kodeproduk=TELKOM&tujuan=0215550102&jenis=6"));
        String bpjs = noref(post("ppob", "kodeproduk=BPJSKS&tujuan=8888801234567892&jenis=6"));

        assertTrue(cek(0, "14200000002", "2500").contains("STRUK PEMBELIAN TOKEN PLN\n\n"));
        assertTrue(text(activity, R.id.txthasilcek).contains("ID PEL  : 14200000002\nNAMA    : MEGA PUTRI\n"
                + "TARIF   : R1/1300\nJMLKWH  : 13.85\nDENOM   : ...20,000\nADMIN   : ....2,500\n"
                + "----------------------\nBAYAR   : ...22,500\n\nTOKEN: " + token + "\n"));

        assertTrue(cek(1, "531100000002", "2500").contains("ID PEL      : 531100000002\nNAMA        : SITI AMINAH\n"
                + "TARIF       : R1\nBLNTH       : DES2026\nSTANDMETER  : 00034210-00034480\nNOREF       : " + pln + "\n"
                + "RPTAG PLN   : Rp ..287,650\nADMIN BANK  : Rp ....2,500\n--------------------------\n"
                + "TOTAL BAYAR : Rp ..290,150\n"));

        assertTrue(cek(3, "8888801234567892", "2500").contains("NO.VA    : 8888801234567892\nNAMA     : YULI ASTUTI\n"
                + "CABANG   : MEDAN\nJML      : 1 BULAN\nNOREF    : " + bpjs + "\nIURAN    : Rp....70,000\n"));

        String receipt = cek(2, "0215550102", "2500");
        assertTrue(receipt, receipt.contains("STRUK PEMBAYARAN TAGIHAN TELKOM\n\n"));
        assertTrue(receipt, receipt.contains("ID PEL       : 0215550102\nNAMA         : DEWI LESTARI\n"
                + "BLN/TH       : DES2026\nBILLREFF     : BR7782\nNOREF        : " + telkom + "\n"
                + "RP TAGIHAN   : Rp ..198,500\nADMIN BANK   : RP ....2,500\n------------------------\n"
                + "TOTAL BAYAR  : Rp ..201,000\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnprintcetakstruk).getVisibility());

        BluetoothDevice[] printers = pairPrinters("Kitchen", "Counter Printer");
        activity.findViewById(R.id.btnprintcetakstruk).performClick();
        choosePrinter(activity, 1);
        assertEquals("\u001b!\u0000" + receipt + "\n\n\n", printed(printers[1]));
    }

    @Test
    public void anEmptyAdminCountsAsNoneAndAServerDownIsReported() throws Exception {
        post("prosesbelitoken", "kodeproduk=PLNT20&tujuan=14200000002");
        String receipt = cek(0, "14200000002", "");
        assertTrue(receipt, receipt.contains("DENOM   : ...20,000\nADMIN   : ........0\n"
                + "----------------------\nBAYAR   : ...20,000\n"));

        stopStandIn();
        cek(0, "14200000002", "2500");
        assertEquals("Error connecting to Server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPrinterThatDoesNotAnswerLeavesNothingOpenWhenTheScreenCloses() throws Exception {
        ActivityController<Cetakstruk> controller = Robolectric.buildActivity(Cetakstruk.class).setup();
        activity = controller.get();
        post("ppob", "kodeproduk=TELKOM&tujuan=0215550102&jenis=6");
        cek(2, "0215550102", "2500");
        BluetoothDevice[] printers = pairPrinters("Counter Printer");
        // the printer is off: connecting to it fails
        printers[0].createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();

        activity.findViewById(R.id.btnprintcetakstruk).performClick();
        choosePrinter(activity, 0);
        assertEquals("Gagal Konek ke printer, Restart Printer", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void padLeftSpacesRightAlignsWithDots() {
        assertEquals("...22,500", Cetakstruk.padLeftSpaces("22,500", 9));
        assertEquals("1,252,500", Cetakstruk.padLeftSpaces("1,252,500", 9));
    }
}
