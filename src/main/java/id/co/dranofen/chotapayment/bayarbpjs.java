/*
 * Runs a two-step bill flow and prints a receipt for it. The user enters a customer number, or
 * picks one from contacts. The user then runs an inquiry (jenis "5") and a payment (jenis "6")
 * through KirimTransaksi, which posts form fields to the API and switches the visible panel by the
 * JSON status. The print button runs CekStruk, whose JSON reply goes to displaydata; it builds
 * struk with setupstrukbpjs and starts Bluetooth printing. Printing goes findBT, openBT,
 * CetakPrint, resuming in onActivityResult when Bluetooth must be enabled or a device chosen. The
 * fields jenis, Notujuan, msgx, struk, mmDevice and mmSocket carry state between these steps and
 * across callbacks.
 */
package id.co.dranofen.chotapayment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import id.co.dranofen.chotapayment.utils.ListPairedDevicesActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class bayarbpjs extends AppCompatActivity {

    private Spinner dropdown;
    private Button btncektagihan,btnbayar,btntutup,btnprintbpjs,btnshare;
    private EditText txtidpel;
    private TextView txthasil,txthasilbayar;
    /**
     * msg holds the last server message; msgx holds the payment result text that the share button
     * sends; jenis is "5" or "6" and is read later in KirimTransaksi.onPostExecute to decide which
     * panel to show.
     */
    private String msg,msgx,jenis;
    /**
     * Customer number taken from txtidpel when a button is clicked; CekStruk and the receipt's
     * NO.VA line reuse it, so a print reflects the last clicked number, not the current field
     * text.
     */
    private String Notujuan;
    private String paramtrx,PIN;
    /**
     * idtrx is regenerated on every inquiry or payment click; struk is the receipt text that
     * openBT prints, and it keeps its previous value when a parse in setupstrukbpjs fails.
     */
    private String idtrx,struk;
    private String myURL=null;
    /**
     * ANDROID_ID of the device, sent as the uuid form field and concatenated with the API key
     * before hashing for the Authorization header.
     */
    private String  DEVICE_ID;

    private final static int MY_PERMISSIONS_REQUEST_CONTAK=120;
    /**
     * Kept distinct from REQUEST_ENABLE_BT (1) and REQUEST_PAIRED_DEVICE (2) so the single switch
     * in onActivityResult can tell the three results apart.
     */
    private static final int RESULT_PICK_CONTACT =1001;


    private final static int REQUEST_ENABLE_BT = 1;
    private final static int REQUEST_PAIRED_DEVICE = 2;
    /**
     * Never assigned here, so it stays 0 and is sent as the n byte of the print-mode command in
     * CetakPrint.
     */
    byte FONT_TYPE;
    /**
     * Static, so it is shared by every instance of the activity; onActivityResult looks up the
     * chosen printer by the returned INDEX, so this must still hold the list that findBT filled
     * before opening the picker.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices = null;
    BluetoothDevice mmDevice;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    /**
     * readBuffer and readBufferPosition are touched only by the worker thread started in
     * beginListenForData.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile so that a stop set on one thread is seen by the reader loop on the other.
     */
    volatile boolean stopWorker;
    Thread workerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayarbpjs);
        // Base URL; KirimTransaksi appends "ppob" directly to it.
        myURL= Appconfig.API_URL;
        DEVICE_ID = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Captured by the click handlers below to choose between the stored PIN and a PIN prompt.
        SharedPref sharedPref = new SharedPref(this);

        txtidpel = findViewById(R.id.txt_idpel_bpjs);
        txthasil= findViewById(R.id.txthasilcekbpjs);

        txthasilbayar=findViewById(R.id.txthasilbpjs);
        // Clicks move focus to the dummy layout, which takes focus away from this field and so
        // hides the soft keyboard through this listener.
        txtidpel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {

                    hideKeyboard(v);
                }
            }
        });
        btncektagihan =findViewById(R.id.btncektagihanbps);
        btnshare=findViewById(R.id.btnsharebpjs);
        btnshare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                shareIt(msgx);
            }
        });
        btntutup=findViewById(R.id.btntutupbpjs);
        btntutup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                tutup();
            }
        });
        btncektagihan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stored in the field rather than passed to the task, because onPostExecute reads
                // jenis when the reply arrives; a later click before then changes how the reply is
                // handled.
                jenis = "5";
                Notujuan = txtidpel.getText().toString();
                // A fresh random id per click, so the inquiry and the payment are sent with
                // different ids.
                idtrx=String.valueOf(ambilidtrx());
                final LinearLayout myLayout = (LinearLayout) findViewById(R.id.dummy_id);
                myLayout.requestFocus();
                // When istanpapin is true, the stored PIN from getEPIN is used behind a plain
                // yes/no dialog; otherwise the dialog inflates a PIN field and the typed value is
                // used.
                if (sharedPref.istanpapin())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(bayarbpjs.this);
                    View customTitleView = LayoutInflater.from(bayarbpjs.this)
                            .inflate(R.layout.titledialog, null);
                    builder.setCustomTitle(customTitleView);
                    builder.setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Cek Tagihan:" + Notujuan)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = sharedPref.getEPIN();
                                    // The form body is built by plain concatenation with no URL
                                    // encoding, so the values go out exactly as typed.
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx + "";
                                    // Argument order matters: URL, body, device id map to
                                    // params[0], params[1], params[2] in
                                    // KirimTransaksi.doInBackground.
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                else
                {
                    LayoutInflater li = LayoutInflater.from(bayarbpjs.this);
                    View promptsView = li.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) promptsView.findViewById(R.id.txtpindialog);

                    AlertDialog.Builder builder = new AlertDialog.Builder(bayarbpjs.this);
                    View customTitleView = li.inflate(R.layout.titledialog, null);
                    builder.setCustomTitle(customTitleView);
                    builder.setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setView(promptsView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The PIN is read only when Yes is tapped, so whatever is in
                                    // the dialog field at that moment is sent.
                                    PIN= userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx + "";
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });
        btnbayar =findViewById(R.id.btnpaybpjs);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Payment type; the same body layout as the inquiry is sent with jenis "6".
                jenis = "6";
                final LinearLayout myLayout = (LinearLayout) findViewById(R.id.dummy_id);
                myLayout.requestFocus();
                Notujuan = txtidpel.getText().toString();
                idtrx=String.valueOf(ambilidtrx());
                if (sharedPref.istanpapin())
                {

                    final LayoutInflater inflater = LayoutInflater.from(bayarbpjs.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(bayarbpjs.this);
                    View customTitleView = inflater.inflate(R.layout.titledialog, null);
                    builder.setCustomTitle(customTitleView);
                    builder.setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Yakin Bayar Tagihan:" + Notujuan)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = sharedPref.getEPIN();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx + "";
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                else
                {
                    final LayoutInflater inflater = LayoutInflater.from(bayarbpjs.this);
                    View promptsView = inflater.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) promptsView.findViewById(R.id.txtpindialog);

                    AlertDialog.Builder builder = new AlertDialog.Builder(bayarbpjs.this);
                    View customTitleView = inflater.inflate(R.layout.titledialog, null);
                    builder.setCustomTitle(customTitleView);
                    builder.setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setView(promptsView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN= userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=BPJSKS&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx + "";
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });
        Button btncatatkontak =  findViewById(R.id.cmdkontakbpjs);
        btncatatkontak.setOnClickListener(

                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Without the contacts permission this tap only requests it; the picker
                        // opens on a later tap once it is granted.
                        if (ContextCompat.checkSelfPermission(bayarbpjs.this,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(bayarbpjs.this,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    MY_PERMISSIONS_REQUEST_CONTAK);
                        } else {
                            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(i, RESULT_PICK_CONTACT);
                        }
                    }
                }
        );
        // Starts in the inquiry state: the inquiry panel is shown and the payment and result
        // panels are hidden.
        showInquiryPanel();
        btnprintbpjs=findViewById(R.id.btnprintbpjs);
        btnprintbpjs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Passes DEVICE_ID and Notujuan as params[0] and params[1]; if no button was
                // clicked yet, Notujuan is null and the body carries the text "null".
                new CekStruk().execute(DEVICE_ID,Notujuan);
            }
        });
    }
    /**
     * Builds the receipt into struk from a colon-separated msg, keeping the text before the first
     * comma of each field. Fields 6, 7 and 10 are used as name, branch and reference, and fields
     * 12, 13 and 14 are parsed as integers for iuran, admin and total. For example, a field
     * "150000,x" becomes 150000, and with comma grouping it is formatted "150,000" before padding.
     * A missing field, a non-numeric value or a number above Integer.MAX_VALUE throws, the catch
     * swallows it, and struk is left unchanged.
     */
    public void setupstrukbpjs(String msgx)
    {
        String namareseller=((GlobalVariable)this.getApplicationContext()).getNamareseller();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Two line breaks separate the timestamp from the body lines that follow.
        String mytanggal= df.format(c.getTime())+"\n\n";
        DecimalFormat format = new DecimalFormat("#,###,###");
        try
        {
            // Index 14 is read, so msgx must split into at least 15 parts or the catch below is
            // reached.
            String myarray[]=msgx.split(":");
            String mynamausaha=namareseller+"\n";
            mynamausaha=mynamausaha+"STRUK PEMBAYARAN\n";
            mynamausaha=mynamausaha+"IURAN BPJS Kesehatan\n\n";

            String mynovapel="NO.VA    : "+Notujuan+"\n";
            String mynamapel="NAMA     : "+myarray[6].split(",")[0]+"\n";
            String mycabang ="CABANG   : "+myarray[7].split(",")[0]+"\n";
            String mybulan ="JML      : 1 BULAN\n";
            String mynoref  ="NOREF    : "+myarray[10].split(",")[0]+"\n";
            String myiuran  ="IURAN    : "+"Rp."+Cetakstruk.padLeftSpaces(format.format(Integer.parseInt(myarray[12].split(",")[0]) ), 9)+"\n";
            String myadminb ="ADMIN    : "+"Rp."+Cetakstruk.padLeftSpaces(format.format(Integer.parseInt(myarray[13].split(",")[0])),10)+"\n";
            String mygarisbw="-----------------------------------\n";
            String mytotal  ="TOTAL    : "+"Rp."+Cetakstruk.padLeftSpaces(format.format(Integer.parseInt(myarray[14].split(",")[0])),9)+"\n\n";

            String myfooter="Struk ini sbg bukti\npembayaran yg sah\nTERIMA KASIH\n";
            struk=mynamausaha+mytanggal+mynovapel+mynamapel+mycabang+mybulan+mynoref+myiuran+myadminb+mygarisbw+mytotal+myfooter;

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Resets to the inquiry view; INVISIBLE hides the panels but keeps their layout space.
     */
    private void showInquiryPanel(){
        LinearLayout llinquiry = (LinearLayout)findViewById(R.id.viewinquirybpjs);
        llinquiry.setVisibility(View.VISIBLE);
        LinearLayout llpayment = (LinearLayout)findViewById(R.id.viewpaymentbpjs);
        llpayment.setVisibility(View.INVISIBLE);
        LinearLayout llhasil = (LinearLayout)findViewById(R.id.viewhasilbpjs);
        llhasil.setVisibility(View.INVISIBLE);
        txthasil.setText("");
    }
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    /**
     * Same panel reset as showInquiryPanel, but it also clears the payment result and the customer
     * number field; struk, Notujuan and mmDevice are kept.
     */
    private void tutup(){
        LinearLayout llinquiry = (LinearLayout)findViewById(R.id.viewinquirybpjs);
        llinquiry.setVisibility(View.VISIBLE);
        LinearLayout llpayment = (LinearLayout)findViewById(R.id.viewpaymentbpjs);
        llpayment.setVisibility(View.INVISIBLE);
        LinearLayout llhasil = (LinearLayout)findViewById(R.id.viewhasilbpjs);
        llhasil.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Once the user has enabled Bluetooth, findBT is run again to continue the search
                // for a printer.
                if (resultCode == RESULT_OK) findBT();
                break;
            case REQUEST_PAIRED_DEVICE:
                if (resultCode == RESULT_OK) {
                    String deviceName;
                    try {
                        // INDEX defaults to 0 when the picker returns no index, which selects the
                        // first device in btDevices.
                        int position = data.getIntExtra("INDEX", 0);
                        mmDevice = btDevices.getItem(position);

                        deviceName = data.getStringExtra("DEVICE_NAME");

                        Log.v("Printing Device", mmDevice.getName());
                        Log.v("Printing devicename", deviceName);
                        Toast.makeText(getApplicationContext(), "Printing "+ deviceName, Toast.LENGTH_SHORT).show();
                        // Connects to the chosen printer and prints the current struk.
                        openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case RESULT_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactUri = data.getData();
                    // The picked contact's URI is queried first to get its id and its has-phone
                    // flag.
                    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        int hasPhone = Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
                        if (hasPhone == 1) {
                            // The contact id is concatenated into the selection to fetch that
                            // contact's phone rows.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Every phone row overwrites the field, so the contact's last number
                            // is the one that stays.
                            while (phones.moveToNext()) {
                                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Normalises the number: for example "+62811-111" becomes
                                // "0811111"; spaces are not removed.
                                number = number.replace("+62", "0").replace("-", "");
                                txtidpel.setText(number);
                            }
                            phones.close();
                        }
                    }
                    cursor.close();
                }

                break;
        }
    }
    /**
     * The subject is the API base URL and the body is msgx, which is null until a payment has
     * succeeded.
     */
    private void shareIt(String msgx) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = Appconfig.API_URL;
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msgx);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Returns a value from 100 to 100000 inclusive: nextInt(99901) yields 0 to 99900, and 100 is
     * added. A new Random is used on each call and values can repeat.
     */
    public static final Integer ambilidtrx()
    {
        int min=100;
        int max=100000;
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }
    /**
     * Returns the lowercase hex MD5 of s, 32 characters long, using the platform default charset
     * for the bytes; it returns an empty string when MD5 is not available.
     */
    public static final String md5(final String s) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();


            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending; a byte of 0x0A gives
                // "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Fetches the receipt record for the current customer number. onPostExecute either shows a
     * toast with the error text or passes the body to displaydata.
     */
    public class CekStruk extends AsyncTask<String, String,String> {
        private String urlParameters , urlpost;
        private String content = null;
        private String statuslogin = null;
        private boolean error = false;
        private ProgressDialog pdia;
        JSONObject responseObj = null;
        @Override
        protected String doInBackground(String... params) {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());
            // Only today's date, as dd-MM-yyyy, is sent with the uuid, customer number and product
            // code.
            urlParameters = "uuid=" + params[0] + "&idpel=" + params[1] +"&tanggal="+formattedDate+"&kode=BPJSKS";
            urlpost = "http://receipts.example/strukapp.php";
            // The Authorization value is built with BayarPLN.md5, not this class's md5, from the
            // API key followed by the device id.
            String myapikey = BayarPLN.md5(Appconfig.API_KEY + params[0]);
            try {
                Log.v("POSTData:", urlpost + "===" + urlParameters);
                URL url = new URL(urlpost);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization",myapikey);
                connection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String output;
                StringBuffer myresponse = new StringBuffer();

                while ((output = in.readLine()) != null) {
                    myresponse.append(output + "\n");
                }
                in.close();
                // Each line read keeps a trailing newline, so content ends with "\n" when the
                // reply is not empty.
                content = myresponse.toString();            } catch (Exception e) {
                e.printStackTrace();
                // Setting error makes onPostExecute show content as a toast instead of parsing it
                // as JSON.
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(bayarbpjs.this);
            pdia.setMessage("Loading data...");
            pdia.show();

        }

        /**
         * Runs on the UI thread; without the error flag the raw body goes to displaydata, which
         * expects JSON with status and msg.
         */
        protected void onPostExecute(String result) {
            pdia.dismiss();
            if (error) {
                Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displaydata(content);
            }
        }
    }
    /**
     * Sends one inquiry or payment request and updates the panels from the JSON reply, using jenis
     * as it stands when the reply arrives.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        private String hasil;


        @Override
        protected String doInBackground(String... params) {

            URL url;
            String myapikey;
            HttpURLConnection urlConnection = null;
            String urlParameters= params[1];
            // Same header scheme as CekStruk: the hash of the API key followed by the device id
            // passed as params[2].
            myapikey = md5(Appconfig.API_KEY + params[2]);

            try {
                // The path is appended with no separator, so the base URL must already end with
                // one.
                url = new URL(params[0] + "ppob");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization",myapikey);
                urlConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(urlConnection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String output;
                StringBuffer myresponse = new StringBuffer();

                while ((output = in.readLine()) != null) {
                    myresponse.append(output + "\n");
                }
                in.close();

                hasil = myresponse.toString();

                } catch (Exception e) {
                e.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(bayarbpjs.this);
            pdia.setMessage("Mohon ditunggu...");
            // Not cancelable, so the user cannot trigger another request while this one runs.
            pdia.setCancelable(false);
            pdia.show();

        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            if (result == null) { // the request failed
                Toast.makeText(getApplicationContext(), "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonResponse = new JSONObject(result);
                // getString throws when status or msg is missing; the catch below then leaves the
                // panels as they were after the dialog closes.
                msg=jsonResponse.getString("msg");
                String status=jsonResponse.getString("status");
                // Status "0" is the only success path; any other status shows msg in a dialog and
                // leaves the panels unchanged.
                switch (status) {
                    case "0":

                        switch (jenis)
                        {
                            // A successful inquiry swaps to the payment panel and shows msg with
                            // each "@" turned into a line break, for example "A@B" shows as two
                            // lines.
                            case "5":
                                LinearLayout llinquiry = (LinearLayout)findViewById(R.id.viewinquirybpjs);
                                llinquiry.setVisibility(View.INVISIBLE);
                                LinearLayout llpayment = (LinearLayout)findViewById(R.id.viewpaymentbpjs);
                                llpayment.setVisibility(View.VISIBLE);
                                String hasilcek=msg.replace("@","\n");
                                txthasil.setText(hasilcek);
                                break;
                            // A successful payment shows only the result panel, and stores the
                            // formatted text in msgx so the share button can send it.
                            case "6":
                                llinquiry = (LinearLayout)findViewById(R.id.viewinquirybpjs);
                                llinquiry.setVisibility(View.INVISIBLE);
                                llpayment = (LinearLayout)findViewById(R.id.viewpaymentbpjs);
                                llpayment.setVisibility(View.INVISIBLE);
                                LinearLayout llhasil = (LinearLayout)findViewById(R.id.viewhasilbpjs);
                                llhasil.setVisibility(View.VISIBLE);
                                txthasil.setText("");
                                msgx=msg.replace("@","\n");
                                txthasilbayar.setText(msgx);
                                break;
                        }
                        break;
                    default:
                        AlertDialog.Builder builder = new AlertDialog.Builder(bayarbpjs.this);
                        builder.setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK", null)
                                .show();
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void printStruk()
    {

    }
    /**
     * Parses the CekStruk reply. On status "0" it builds and shows the receipt, then either
     * searches for a printer the first time or reconnects to the remembered one; any other status
     * shows msg as a toast.
     */
    private void displaydata(String result)
    {
        try {
            JSONObject jsonResponse = new JSONObject(result);
            String status=jsonResponse.getString("status");
            msg=jsonResponse.getString("msg");
            switch (status) {
                case "0":
                    setupstrukbpjs(msg);
                    txthasilbayar.setText(struk);
                    printStruk();
                    // mmDevice persists after the first selection, so later prints skip the search
                    // and the device picker.
                    if( mmDevice == null ){
                        findBT();
                    }else{
                        try {
                            openBT();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    Toast toast = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 25, 400);
                    toast.show();
                    break;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Finds a printer: it rebuilds the device list, asks to enable Bluetooth if needed, and
     * connects at once to a bonded device with the exact name "BlueTooth Printerx". Otherwise it
     * opens ListPairedDevicesActivity, and onActivityResult resumes the print.
     */
    @SuppressLint("ResourceType")
    void findBT() {
        try {

            // The list is rebuilt on every call so that indexes returned by the picker match the
            // current bonded set.
            if (btDevices != null){
                btDevices.clear();
                btDevices = null;
            }
            if (btDevices == null) {
                // The adapter is only filled and read by index here; the lint annotation covers
                // the id passed as the resource argument.
                btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.id.text1);
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "No bluetooth adapter available", Toast.LENGTH_SHORT).show();
                return;
            }

            // The enable request returns, and onActivityResult calls findBT again when the user
            // accepts.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                // Devices are added in set iteration order; on a name match the method returns at
                // once, so devices after the match are not added.
                for (BluetoothDevice device : pairedDevices) {

                    btDevices.add(device);
                    Log.v("Printer Device:", device.getName());

                    if (device.getName().equals("BlueTooth Printerx")) {
                        mmDevice = device;

                        openBT();
                        return;
                    }
                }
            }
            // Reached when no device name matched, including when nothing is bonded; the user's
            // choice comes back as REQUEST_PAIRED_DEVICE.
            Intent checkpairedDevices = new Intent();

            checkpairedDevices.setClass(this, ListPairedDevicesActivity.class);
            startActivityForResult(checkpairedDevices, REQUEST_PAIRED_DEVICE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a thread that reads the printer's input stream and splits it into ASCII lines at byte
     * 10. Bytes before each newline are collected in readBuffer, then copied out, and the position
     * is reset.
     */
    void beginListenForData() {
        try {
            // Created on the calling thread, so anything posted through it runs there and not on
            // the worker.
            final Handler handler = new Handler();
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // An IOException from the stream sets stopWorker and ends this loop; an
                    // interrupt ends it too.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {
                            // available() does not block, so the loop keeps polling while no data
                            // arrives.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes,
                                                0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the print-mode command, then the text in the default charset followed by three extra
     * line breaks. It then closes the stream and the socket, so each later print needs openBT to
     * connect again.
     */
    void CetakPrint(String msg) throws IOException {
        try
        {
            Toast.makeText(getApplicationContext(), "Printing....", Toast.LENGTH_SHORT).show();
            msg+="\n\n\n";
            byte[] cc = new byte[]{0x1B, 0x21, FONT_TYPE};  // ESC ! n: select print mode
            mmOutputStream.write(cc);

            mmOutputStream.write(msg.getBytes());

            mmOutputStream.flush();
            mmOutputStream.close();
            mmSocket.close();
            // Clearing the socket lets openBT's failure path skip closing an already closed
            // socket.
            mmSocket=null;
            Toast.makeText(getApplicationContext(), "Print sent", Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Connects an RFCOMM socket to mmDevice with a fixed service UUID, takes its streams, starts
     * the reader and prints struk. The order matters because the streams exist only after
     * connect(), which blocks until it connects or throws.
     */
    void openBT() throws IOException {
        try
        {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            beginListenForData();
            CetakPrint(struk);

        }
        catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Gagal Konek ke printer, Restart Printer", Toast.LENGTH_SHORT).show();
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
        }
    }
}
