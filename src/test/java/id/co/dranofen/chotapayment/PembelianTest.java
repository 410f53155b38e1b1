package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Buying: the e-wallet screens, airtime and data packages, each listing its products and buying one. */
public class PembelianTest extends StandIn {

    @Test
    public void eachEWalletScreenListsItsOperatorsProductsAndBuysTheChosenOne() throws Exception {
        // Columns: screen class, spinner id, destination field id, buy button id, spinner text of
        // the product at index 1, and the product name that the success message carries.
        Object[][] screens = {
                {beligopay.class, R.id.spinner_gopay, R.id.txt_tujuan_gopay, R.id.btnbeligopay, "GOPAY 50.000 51000", "GoPay 50.000"},
                {beligrab.class, R.id.spinner_grab, R.id.txt_tujuan_grab, R.id.btnbeligrab, "GRAB 50.000 51000", "Grab 50.000"},
                {beliemoney.class, R.id.spinner_emoney, R.id.txt_tujuan_emoney, R.id.btnbeliemoney, "E-MONEY 100.000 101500", "E-Money 100.000"}};
        long saldo = 1500000;
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            Spinner spinner = activity.findViewById((Integer) screen[1]);
            waitFor(() -> spinner.getAdapter() != null);
            assertEquals(2, spinner.getAdapter().getCount());
            assertEquals(screen[4], spinner.getAdapter().getItem(1));

            spinner.setSelection(1);
            ((EditText) activity.findViewById((Integer) screen[2])).setText("081234567890");
            activity.findViewById((Integer) screen[3]).performClick();
            confirm(PIN);
            // The price is the text after the last space, since ".* " is greedy: "GOPAY 50.000
            // 51000" gives 51000, so the balance goes from 1500000 to 1449000, then to 1398000
            // after Grab and to 1296500 after E-Money.
            saldo -= Long.parseLong(((String) screen[4]).replaceAll(".* ", ""));
            // A regular expression: the serial number is any 16 digits, and the remaining balance
            // must equal the running total.
            String expected = "Pembelian " + screen[5] + " ke 081234567890 BERHASIL. SN: \\d{16}. Sisa saldo Rp " + saldo;
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().matches(expected));
        }
    }

    @Test
    public void withTheServerDownEachEWalletScreenSaysSoAndBuysNothing() throws Exception {
        Object[][] screens = {{beligopay.class, R.id.spinner_gopay, R.id.btnbeligopay},
                {beligrab.class, R.id.spinner_grab, R.id.btnbeligrab},
                {beliemoney.class, R.id.spinner_emoney, R.id.btnbeliemoney}};
        // The screens are loaded while the server is still up so that their products are there;
        // only the buying then meets the stopped server.
        Activity[] loaded = new Activity[screens.length];
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screens[i][0]).setup().get();
            Spinner spinner = activity.findViewById((Integer) screens[i][1]);
            waitFor(() -> spinner.getAdapter() != null);
            loaded[i] = activity;
        }
        stopStandIn();
        for (int i = 0; i < screens.length; i++) {
            Object[] screen = screens[i];
            Activity activity = loaded[i];
            failsToConnect(() -> {
                activity.findViewById((Integer) screen[2]).performClick();
                confirm(PIN);
            });
            Activity[] unloaded = new Activity[1];
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            // The one-slot array lets the lambda hand out the activity; building the screen while
            // the server is down gives the same error toast from its product load.
            failsToConnect(() -> unloaded[0] = Robolectric.buildActivity(type).setup().get());
            // no products to buy: the button asks nothing
            unloaded[0].findViewById((Integer) screen[2]).performClick();
            // dialogMessage is null when no dialog shows, so this proves the tap opened no
            // confirmation.
            assertNull(dialogMessage());
        }
    }

    @Test
    public void airtimeAndDataPackagesListTheirProductsAndBuyTheTappedOne() throws Exception {
        Object[][] screens = {{belipulsalama.class, "XL 25.000 25200", "XL 25.000"},
                {belipaket.class, "XL 5GB 30 HARI 45000", "XL 5GB 30 hari"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            ListView list = activity.findViewById(R.id.list_produk_beli);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(2, list.getAdapter().getCount());
            android.view.View row = list.getAdapter().getView(1, null, list);
            assertEquals(screen[1], ((TextView) row.findViewById(R.id.txt)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.img)).getDrawable() != null);

            ((EditText) activity.findViewById(R.id.txt_tujuan_beli)).setText("087712345678");
            list.performItemClick(row, 1, 1);
            confirm(PIN);
            // The balance is not tracked here, so any digits are accepted.
            String expected = "Pembelian " + screen[2] + " ke 087712345678 BERHASIL. SN: \\d{16}. Sisa saldo Rp \\d+";
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().matches(expected));
        }
    }
}
