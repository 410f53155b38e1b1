/*
 * Runs a two-step bill check and payment screen that posts form-encoded requests to the server's
 * "ppob" endpoint, then builds a printable receipt and sends it to a paired Bluetooth printer. The
 * check button sends jenis "5" and, on status "0", shows the payment panel; the pay button sends
 * jenis "6" and shows the receipt panel filled by setupstruk. The print button fetches receipt
 * data through CekStruk, formats it in setupstrukplnpasca and passes it through findBT or openBT
 * to CetakPrint. Fields such as jenis, Notujuan, msg, struk and strukpln are shared state: click
 * handlers set them and the AsyncTask callbacks and print path read them later.
 */
package id.co.dranofen.chotapayment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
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

/**
 * Single activity holding the UI, the network tasks and the printer connection; all mutable fields
 * are instance state written on the UI thread, except the read buffer used by the listener thread.
 */
public class BayarPLN extends AppCompatActivity {
    /**
     * Request codes that onActivityResult tells apart; each must stay distinct or a result would
     * be routed to the wrong branch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_BLUETOOTH = 201;
    private static final int RESULT_PICK_CONTACT = 1001;
    private static final int REQUEST_PAIRED_DEVICE = 2;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Static, so it outlives any single activity instance; findBT refills it and onActivityResult
     * looks up the chosen printer in it by position.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices = null;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Holds the bytes of one incoming line from the printer until the delimiter arrives;
     * readBufferPosition is the next free slot and is reset to 0 after each line.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because the listener thread polls it while closeBT or an IOException sets it, so
     * the loop sees the change without locking.
     */
    volatile boolean stopWorker;

    private Button btncektagihan, btnbayar, btnshare, btnprint;
    private EditText txtidpel;
    private TextView txthasil, txthasilbayar;
    private String myURL = null;
    private String DEVICE_ID;
    /**
     * jenis picks the request type ("5" check, "6" pay) and is read again in
     * KirimTransaksi.onPostExecute to choose the UI update, so it must not change while a request
     * is running.
     */
    private String jenis, msg, Notujuan, paramtrx, idtrx, msgx, PIN, struk, strukpln;
    byte FONT_TYPE;
    /**
     * Wires every button; actual requests are only sent from dialog confirmations, after the meter
     * ID and a fresh idtrx have been captured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayar_pln);
        final SharedPref sharedPref = new SharedPref(BayarPLN.this);
        myURL = Appconfig.API_URL;
        // The device's ANDROID_ID is sent as uuid and also salted into the md5 Authorization
        // token, so both requests depend on it.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
         txtidpel = (EditText)findViewById(R.id.txt_idpel_pln);
        txthasil = (TextView)findViewById(R.id.txthasilcekpln);
        txthasilbayar = (TextView)findViewById(R.id.txthasilbayarpln);
        showInq();
         // Hides the soft keyboard whenever the ID field loses focus; the button handlers rely on
         // this by moving focus to a dummy layout.
         txtidpel.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        btncektagihan = (Button)findViewById(R.id.btncektagihanpln);
        btnshare = (Button)findViewById(R.id.btnsharepln);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareIt(strukpln);
            }
        });
        btnprint = (Button)findViewById(R.id.btnprint);
        btnprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Printing starts with a server lookup of the receipt for the current Notujuan and
                // today's date; the Bluetooth work happens only after that response arrives.
                new CekStruk().execute(DEVICE_ID,Notujuan);
            }
        });

        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures type, target ID and a random idtrx before the dialog opens, so the
                // values sent are the ones present at tap time, not at confirmation time.
                jenis = "5";
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());
                final LinearLayout linlay= (LinearLayout) findViewById(R.id.dummy_id);
                // Pulling focus onto the dummy layout makes the ID field lose focus, which fires
                // its listener and closes the keyboard before the dialog shows.
                linlay.requestFocus();
                // When istanpapin is true the stored PIN from SharedPref is used and only a yes/no
                // dialog appears; otherwise the dialog embeds a field where the PIN is typed.
                if(sharedPref.istanpapin()) {
                    new android.support.v7.app.AlertDialog.Builder(BayarPLN.this)
                            .setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Cek Tagihan PLN:" + Notujuan)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = sharedPref.getEPIN();
                                    // Builds the POST body from the device ID, product code,
                                    // target ID, PIN, jenis and idtrx; it is written as-is, so the
                                    // values go unencoded.
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=PLN&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);

                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }else{
                    // Inflates the PIN entry layout; the EditText reference is final so the
                    // positive-button callback can read what was typed when the dialog is
                    // confirmed.
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(BayarPLN.this);
                    View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.txtpindialog);
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilderUserInput = new android.support.v7.app.AlertDialog.Builder(BayarPLN.this);
                    alertDialogBuilderUserInput.setCustomTitle(layoutInflaterAndroid.inflate(R.layout.titledialog, null));
                    alertDialogBuilderUserInput.setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Cek Tagihan PLN:"+Notujuan)
                            .setView(mView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid="+DEVICE_ID+"&kodeproduk=PLN&tujuan="+Notujuan+"&idtrx=&pin="+PIN +"&jenis="+ jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });
        btnbayar = (Button)findViewById(R.id.btnpaypln);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the check button but with jenis "6", which makes onPostExecute show
                // the receipt panel instead of the payment panel.
                jenis = "6";
                Notujuan = txtidpel.getText().toString();
                idtrx = String.valueOf(ambilidtrx());
                final LinearLayout linlay= (LinearLayout) findViewById(R.id.dummy_id);
                linlay.requestFocus();
                if(sharedPref.istanpapin()) {
                    new android.support.v7.app.AlertDialog.Builder(BayarPLN.this)
                            .setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Yakin Bayar?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = sharedPref.getEPIN();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=PLN&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);

                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }else{
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(BayarPLN.this);
                    View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.txtpindialog);
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilderUserInput = new android.support.v7.app.AlertDialog.Builder(BayarPLN.this);
                    alertDialogBuilderUserInput.setCustomTitle(layoutInflaterAndroid.inflate(R.layout.titledialog, null));
                    alertDialogBuilderUserInput.setTitle("Konfirmasi")
                            .setMessage("Yakin akan Bayar?")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setView(mView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN = userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid="+DEVICE_ID+"&kodeproduk=PLN&tujuan="+Notujuan+"&idtrx=&pin="+PIN +"&jenis="+ jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });
        //kontakpln
        Button btncontact = (Button) findViewById(R.id.cmdkontakpln);
        btncontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system contact picker; the chosen contact comes back in
                // onActivityResult under RESULT_PICK_CONTACT.
                Intent contactPickerIntent = new Intent(
                        Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);

            }
        });
    }
    /**
     * Resets the screen to its first step: only the inquiry panel is visible, while the payment
     * and result panels are INVISIBLE and so still take layout space.
     */
    private void showInq(){
        //tampilkan menu inquiry
        LinearLayout view_inquiry = (LinearLayout)findViewById(R.id.viewinquiry);
        view_inquiry.setVisibility(View.VISIBLE);
        LinearLayout view_payment = (LinearLayout)findViewById(R.id.viewpaymentpln);
        view_payment.setVisibility(View.INVISIBLE);
        LinearLayout view_hasilbayar= (LinearLayout)findViewById(R.id.viewhasilbayarpln);
        view_hasilbayar.setVisibility(View.INVISIBLE);
    }
    /**
     * Uses the given view's window token, so any attached view in this window works as the
     * argument.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Builds the on-screen and shareable receipt into strukpln from the reseller name, the current
     * time and the server message; msg arrives with "@" already replaced by newlines.
     */
    public void setupstruk(String msg){
        String namareseller = ((GlobalVariable) getApplicationContext()).getNamareseller();
        String keterangan = "\n\nSTRUK PEMBAYARAN TAGIHAN PLN\n\n";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dfDate  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String cetaktgl = dfDate.format(calendar.getTime()) + "\n";
        // strukpln is what the share button sends, so sharing before a successful payment shares
        // null.
        strukpln = namareseller+keterangan+ cetaktgl +  msg + "\n\nPLN MENYATAKAN STRUK INI SBG BUKTI \nPEMBAYARAN YG SAH, MOHON DISIMPAN. \n\nTERIMA KASIH. \n\nINFORMASI PLN HUB: 123";
    }
    /**
     * Parses the "@"-separated receipt from CekStruk into fixed columns and stores it in struk,
     * which openBT later prints; each field is read as "key:value" and only the part after the
     * first colon is kept.
     */
    public void setupstrukplnpasca(String msg){
        String namareseller = ((GlobalVariable) getApplicationContext()).getNamareseller();
        String keterangan = "STRUK PEMBAYARAN TAGIHAN LISTRIK\n\n";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dfDate  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String cetaktgl = dfDate.format(calendar.getTime()) + "\n\n";
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        // Fields are taken by fixed position (3, 4, 6 through 11), so the server must send at
        // least 12 of them; fewer raise ArrayIndexOutOfBoundsException, and a non-numeric amount
        // in fields 7–9 raises NumberFormatException.
        String[] sspl = msg.split("@");

        String msgcm_1 = namareseller+"\n";
        String msgcm_2 = "ID PEL      : "+ Notujuan+"\n";
        String msgcm_3 = "NAMA        : "+sspl[3].split(":")[1]+"\n";
        String msgcm_4 = "TARIF       : "+sspl[4].split(":")[1]+"\n";
        String msgcm_5 = "BLNTH       : "+sspl[6].split(":")[1]+"\n";
        String msgcm_6 = "STANDMETER  : "+sspl[10].split(":")[1]+"\n";
        String msgcm_7 = "NOREF       : "+sspl[11].split(":")[1]+"\n";
        // Amounts are parsed as int and grouped in the default locale, e.g. 150000 formats as
        // "150,000" in an English locale, then padded with Cetakstruk.padLeftSpaces to width 9 so
        // the three amount lines line up.
        String msgcm_8 = "RPTAG PLN   : Rp "+Cetakstruk.padLeftSpaces(formatter.format(Integer.parseInt(sspl[7].split(":")[1])),9)+"\n";
        String msgcm_9 = "ADMIN BANK  : Rp "+Cetakstruk.padLeftSpaces(formatter.format(Integer.parseInt(sspl[8].split(":")[1])),9)+"\n";
        String msgcm_10 = "TOTAL BAYAR : Rp "+Cetakstruk.padLeftSpaces(formatter.format(Integer.parseInt(sspl[9].split(":")[1])),9)+"\n\n";


        // The receipt header is repeated here as a literal, so the local keterangan string is not
        // part of the output.
        struk = msgcm_1+
                "STRUK PEMBAYARAN TAGIHAN LISTRIK\n\n"+
                cetaktgl+
                msgcm_2+
                msgcm_3+
                msgcm_4+
                msgcm_5+
                msgcm_6+
                msgcm_7+
                msgcm_8+
                msgcm_9+
                "--------------------------\n"+
                msgcm_10+
                "Struk ini sbg bukti\n"+
                "pembayaran yg sah\n"+
                "mohon disimpan\n"+
                "TERIMA KASIH\n"+
                "INFORMASI PLN HUB: 123\n";
    }
    /**
     * Picks a printer: connects at once to a bonded device with the exact name "BlueTooth
     * Printerx", otherwise opens ListPairedDevicesActivity so the user chooses one.
     */
    @SuppressLint("ResourceType")
    void findBT() {
        try {
            // Recreates the adapter on every call so positions in it match only this call's pass
            // over the bonded devices.
            if (btDevices != null){
                btDevices.clear();
                btDevices = null;
            }
            if (btDevices == null) {
                btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.id.text1);
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "No bluetooth adapter available", Toast.LENGTH_SHORT).show();
                return;
            }

            // If Bluetooth is off, asks the user to turn it on and returns; onActivityResult calls
            // findBT again only when that request comes back RESULT_OK.
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                return;
            }

            // Every bonded device is added before any name check, but the loop returns on the
            // first match, so devices after the match are not added.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice dev : pairedDevices) {
                    btDevices.add(dev);
                    Log.v("Printer Device:", dev.getName());

                    if(dev.getName().equals("BlueTooth Printerx")) {
                        mmDevice = dev;
                        openBT();
                        return;
                    }
                }
            }

            // Reached when no device name matched; the chosen position comes back under
            // REQUEST_PAIRED_DEVICE and is looked up in btDevices.
            Intent intent = new Intent();
            intent.setClass(this, ListPairedDevicesActivity.class);
            startActivityForResult(intent, REQUEST_PAIRED_DEVICE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to mmDevice over RFCOMM, starts the listener thread and prints the current struk,
     * so struk must already be built before this is called.
     */
    void openBT() throws IOException {
        try {
            //Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard
            // Socket and stream fields are replaced on each call; CetakPrint closes the socket and
            // clears mmSocket after each print, so every print opens a fresh connection.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();

            CetakPrint(struk);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Gagal Konek ke printer, Restart Printer", Toast.LENGTH_SHORT).show();
            // On any failure the socket, if one was created, is closed and cleared so the next
            // print attempt begins a new connection.
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
        }
    }

    /**
     * Starts a background thread that polls the printer's input stream and collects bytes into
     * lines split on the delimiter byte, posting to the UI thread for each complete line.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            // State is reset here so a new connection does not carry a partial line from an
            // earlier one.
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Ends when the thread is interrupted, when closeBT sets stopWorker, or when a
                    // read throws IOException.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // Polls available() first so the loop only calls read when data is
                            // waiting; a count of 0 just repeats the loop.
                            int bytesAvailable = mmInputStream.available();
                            if(bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for(int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // At the delimiter the collected bytes become one ASCII string
                                    // and the buffer position goes back to 0; the delimiter itself
                                    // is never stored.
                                    if(b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    }
                                    else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // Any read failure ends the loop for good; a new listener is only
                            // started by the next openBT call.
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
     * Writes a three-byte prefix, the text plus three trailing newlines, then closes the stream
     * and socket, so each connection serves exactly one print.
     */
    void CetakPrint(String msg) throws IOException {
        try {
            String msg_bd = msg + "\n\n\n";
            byte[] b = {27, 33, FONT_TYPE};
            mmOutputStream.write(b);
            mmOutputStream.write(msg_bd.getBytes());
            mmOutputStream.flush();
            // After this close mmOutputStream is not reset, so another write needs openBT to run
            // again first.
            mmOutputStream.close();
            mmSocket.close();
            mmSocket = null;
            Toast.makeText(getApplicationContext(), "Print sent", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting stopWorker first lets the listener loop end on its next check before the streams it
     * reads are closed.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reset as showInq but also clears both result texts and the ID field, returning the
     * screen to an empty first step.
     */
    private void tutup(){
        //tampilkan menu inquiry

        LinearLayout view_inquiry = (LinearLayout)findViewById(R.id.viewinquiry);
        view_inquiry.setVisibility(View.VISIBLE);
        LinearLayout view_payment = (LinearLayout)findViewById(R.id.viewpaymentpln);
        view_payment.setVisibility(View.INVISIBLE);
        LinearLayout view_hasilbayar= (LinearLayout)findViewById(R.id.viewhasilbayarpln);
        view_hasilbayar.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }

    /**
     * Handles the results of the enable-Bluetooth request, the printer chooser and the contact
     * picker, told apart by requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            findBT();
        }

        // The chooser's INDEX extra is used as a position in btDevices, so it is read against the
        // order findBT added the devices; a missing extra falls back to position 0.
        if (requestCode == REQUEST_PAIRED_DEVICE) {
            if (resultCode == RESULT_OK) {
                try{
                    int selectedIndex = data.getIntExtra("INDEX", 0);
                    mmDevice = btDevices.getItem(selectedIndex);

                    String selectedDeviceName = data.getStringExtra("DEVICE_NAME");
                    Log.v("Printing Device", mmDevice.getName());
                    Log.v("Printing devicename", selectedDeviceName);
                    Toast.makeText(getApplicationContext(), "Printing "+selectedDeviceName, Toast.LENGTH_SHORT).show();
                    openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reads the picked contact's ID and, if it has phone numbers, fills the ID field from
        // them.
        if (requestCode == RESULT_PICK_CONTACT && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Ambil id kontak dari URI
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER comes back as a string, so it is converted before the
                // comparison with 1.
                if (Integer.valueOf(hasPhone) == 1) {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    while (phones.moveToNext()) {
                        // Normalises the number, e.g. "+62812-3456" becomes "08123456"; each row
                        // overwrites the field, so with several numbers the last one stays.
                        String nomorhp = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-","");
                        txtidpel.setText(nomorhp);
                    }
                    phones.close();
                }
            }
            cursor.close();
        }
    }
    /**
     * Shares any text through the system chooser, with the API base URL as subject; the share
     * button passes strukpln.
     */
    private void shareIt(String msg) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Appconfig.API_URL );
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Returns a random transaction ID from 100 to 100000 inclusive: nextInt(99901) yields 0–99900
     * and 100 is added.
     */
    public static final Integer ambilidtrx(){
        Random r = new Random();
        Integer begin = 100;
        Integer end = begin + 99901;
        return r.nextInt(end - begin) + begin;
    }
    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters when the digest is available.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masks with 0xFF so negative bytes turn into 0–255, then pads to two digits, e.g.
                // 10 becomes "0a".
                String s = Integer.toHexString(aByte & 0xFF);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the token sent is the empty string.
        return "";
    }
    /**
     * Posts one transaction to the "ppob" endpoint and updates the UI from the JSON reply
     * according to the jenis active when the request was sent.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private String hasil;
        private ProgressDialog pdia;

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the base URL, params[1] the form body and params[2] the device ID mixed
            // into the token.
            String urlx = params[0] + "ppob";
            String auth_tokenx = md5(Appconfig.API_KEY + params[2]); // Authorization token from API_KEY and device id
            String data = params[1];
            try {

                URL url = new URL(urlx);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", auth_tokenx);

                connection.setDoOutput(true);
               DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();
                // Reads the whole reply line by line, appending a newline to each, so the JSON
                // text keeps its line breaks.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line + "\n");
                }
                rd.close();
                hasil = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // hasil stays null after any exception, and onPostExecute uses that null to report a
            // connection error.
            return hasil;
        }
        /**
         * A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(BayarPLN.this);
            pdia.setMessage("Mohon ditunggu...");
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
                Log.v("resp:", result);
                JSONObject jsonObj = new JSONObject(result);
                // msg is kept in the activity field; the pay branch and the error dialog both read
                // it.
                msg = jsonObj.getString("msg");
                String status = jsonObj.getString("status");

                // Any status other than "0" shows msg in an info dialog and leaves the panels
                // unchanged.
                switch (status) {
                    case "0": //0=status OK
                        switch (jenis) {
                            case "5": //cek tagihan PLN
                                LinearLayout view_inquiry = (LinearLayout)findViewById(R.id.viewinquiry);
                                view_inquiry.setVisibility(View.INVISIBLE);
                                LinearLayout view_payment = (LinearLayout)findViewById(R.id.viewpaymentpln);
                                view_payment.setVisibility(View.VISIBLE);
                                // The server separates lines with "@", so they are turned into
                                // newlines for display.
                                String newLin = msg.replace("@", "\n");
                                txthasil.setText(newLin);
                                txthasil.setFocusable(false);
                                break;
                            case "6": //paytagihan PLN pasca
                                view_inquiry = (LinearLayout)findViewById(R.id.viewinquiry);
                                view_inquiry.setVisibility(View.INVISIBLE);
                                view_payment = (LinearLayout)findViewById(R.id.viewpaymentpln);
                                view_payment.setVisibility(View.INVISIBLE);
                                LinearLayout view_hasilbayar= (LinearLayout)findViewById(R.id.viewhasilbayarpln);
                                view_hasilbayar.setVisibility(View.VISIBLE);
                                txthasil.setText("");
                                // Both msgx and strukpln are set here, so the share button works
                                // only after a successful payment reply.
                                msgx = msg.replace("@", "\n");
                                setupstruk(msgx);
                                txthasilbayar.setText(strukpln);
                                break;
                        }
                        break;
                    default:
                        new android.support.v7.app.AlertDialog.Builder(BayarPLN.this)
                                .setTitle("Info")
                                .setIcon(R.drawable.ic_info_black_48dp)
                                .setMessage(msg)
                                .setPositiveButton("OK",null)
                                .show();
                        break;
                }

            } catch (JSONException e) {
                // A reply that is not valid JSON or lacks "msg" or "status" is only logged, with
                // the progress dialog already dismissed.
                e.printStackTrace();
            }

        }
    }
    /**
     * Fetches today's receipt for the given device and ID, then hands the reply to displaydata,
     * which prints it.
     */
    public class CekStruk extends AsyncTask<String, String, String> {
        private String urlParameters,urlpost;
        private String content = null;
        private ProgressDialog pdia;
        /**
         * Set in the catch block so onPostExecute shows the error text instead of parsing it as
         * JSON.
         */
        private boolean error = false;
        JSONObject jsonObj = null;

        @Override
        protected String doInBackground(String... datakirim) {
            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => "+calendar.getTime());
            SimpleDateFormat dfDate  = new SimpleDateFormat("dd-MM-yyyy");
            // The date has day precision only, so the server is asked for a receipt from today's
            // date.
            String cetaktgl = dfDate.format(calendar.getTime());
            // datakirim[0] is the device ID and datakirim[1] the customer ID that the print button
            // passes.
            urlParameters = "uuid="+datakirim[0]+"&idpel="+datakirim[1]+"&tanggal="+cetaktgl+"&kode=PLN";
            urlpost = "http://receipts.example/strukapp.php";
            String auth_tokenx = BayarPLN.md5(Appconfig.API_KEY + datakirim[0]); // Authorization token from API_KEY and device id
            try {
                Log.v("POSTData:",urlpost +"==="+urlParameters);

                URL url = new URL(urlpost);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", auth_tokenx);
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line + "\n");
                }
                rd.close();
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // content is replaced with a readable message here, and onPostExecute shows it as
                // a toast.
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(BayarPLN.this);
            pdia.setMessage("Loading data...");
            pdia.show();

        }
        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            // Reads the fields error and content rather than the result argument; both hold the
            // same text.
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
     * Parses the CekStruk reply; on status "0" it builds struk, shows it and prints it, otherwise
     * it shows msg as a toast.
     */
    private void displaydata(String Rspon){
        String statx;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(Rspon);
            statx = jsonObj.getString("status");
            msg = jsonObj.getString("msg");
                if(statx.equals("0")) {
                    // struk must be built before printing, since openBT, including the call made
                    // inside findBT, prints whatever struk holds.
                    setupstrukplnpasca(msg);
                    txthasilbayar.setText(struk);
                    // With no printer chosen yet, findBT finds one and prints; afterwards mmDevice
                    // is reused and a new connection is opened for each print.
                    if(mmDevice==null){
                        findBT();
                    }else {
                        try {
                            openBT();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 25, 400);
                    toast.show();
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
