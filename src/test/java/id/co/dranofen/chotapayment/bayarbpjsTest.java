package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class bayarbpjsTest extends StandIn {
    private bayarbpjs activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(bayarbpjs.class).setup().get();
    }

    @Test
    public void checkPayShareThenPrintTheReceiptAndCloseToAnEmptyForm() throws Exception {
        send(activity, R.id.txt_idpel_bpjs, "8888801234567891", R.id.btncektagihanbps, PIN);
        waitFor(() -> !text(activity, R.id.txthasilcekbpjs).isEmpty());
        assertTrue(text(activity, R.id.txthasilcekbpjs).contains(",NAMA:HENDRA GUNAWAN,CABANG:SURABAYA,"));
        assertTrue(text(activity, R.id.txthasilcekbpjs).contains(",STATUS:BELUM LUNAS,IURAN:35000,ADMIN:2500,TOTAL:37500"));

        send(activity, R.id.txt_idpel_bpjs, "8888801234567891", R.id.btnpaybpjs, PIN);
        waitFor(() -> !text(activity, R.id.txthasilbpjs).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewhasilbpjs).getVisibility());
        String paid = text(activity, R.id.txthasilbpjs);
        assertTrue(paid.contains(",STATUS:LUNAS,"));

        activity.findViewById(R.id.btnsharebpjs).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(paid, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        BluetoothDevice[] printers = pairPrinters("Counter Printer");
        activity.findViewById(R.id.btnprintbpjs).performClick();
        waitFor(() -> text(activity, R.id.txthasilbpjs).contains("IURAN BPJS Kesehatan"));
        String receipt = text(activity, R.id.txthasilbpjs);
        String noref = paid.replaceAll("(?s).*,NOREF:(\\d+),.*", "$1");
        assertTrue(receipt, receipt.contains("NO.VA    : 8888801234567891\nNAMA     : HENDRA GUNAWAN\nCABANG   : SURABAYA\n"
                + "JML      : 1 BULAN\nNOREF    : " + noref + "\nIURAN    : Rp....35,000\nADMIN    : Rp......2,500\n"
                + "-----------------------------------\nTOTAL    : Rp....37,500\n"));
        choosePrinter(activity, 0);
        assertEquals("\u001b!\u0000" + receipt + "\n\n\n", printed(printers[0]));

        activity.findViewById(R.id.btntutupbpjs).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewinquirybpjs).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewhasilbpjs).getVisibility());
        assertEquals("", text(activity, R.id.txt_idpel_bpjs) + text(activity, R.id.txthasilbpjs));
    }

    @Test
    public void anUnknownCustomerIsRefusedInTheInfoDialog() throws Exception {
        send(activity, R.id.txt_idpel_bpjs, "8888809999999999", R.id.btncektagihanbps, PIN);
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("tidak ditemukan"));
    }

    @Test
    public void withTheServerDownThePaymentAndTheReceiptSayTheyFailed() throws Exception {
        stopStandIn();
        failsToConnect(() -> send(activity, R.id.txt_idpel_bpjs, "8888801234567891", R.id.btnpaybpjs, PIN));
        failsToConnect(() -> activity.findViewById(R.id.btnprintbpjs).performClick());
    }

    @Test
    public void theContactButtonAsksForReadContactsWhenItIsNotGranted() {
        activity.findViewById(R.id.cmdkontakbpjs).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
    }

    @Test
    public void aPickedContactsNumberFillsTheField() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.cmdkontakbpjs).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("081234567890", text(activity, R.id.txt_idpel_bpjs));
    }

    /** The contacts provider of the phone: contact 7 has the number +62812-3456-7890. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/contacts/7")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contact.addRow(new Object[]{"7", "1"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7")) {
                phones.addRow(new Object[]{"+62812-3456-7890"});
            }
            return phones;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
