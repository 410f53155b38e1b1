/*
 * Runs the prepaid PLN token screen: a customer number is checked, a denomination bought, the
 * receipt printed over Bluetooth and the result shared. A check posts to the "ppob" endpoint with
 * jenis "5"; a purchase posts to "prosesbelitoken" with jenis "6". Each request is signed with an
 * MD5 Authorization header built from the API key and the device id. Printing fetches receipt data
 * from "cetakstruk", formats it in setupstruk and sends it through findBT, openBT and CetakPrint.
 * The screen's shared state is Notujuan, jenis, msg, msgx, struk and the selected grid position,
 * all held in activity fields and read later by callbacks.
 */
package id.co.dranofen.chotapayment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * Every network task is an inner class that writes back into these fields and views on the UI
 * thread, so all of them depend on the activity still being alive when a response arrives.
 */
public class belitokenpln extends AppCompatActivity{
    private static final int RESULT_PICK_CONTACT = 1001;
    /**
     * Base API address; each task appends its own endpoint name ("ppob", "prosesbelitoken" or
     * "cetakstruk") directly to it.
     */
    private String myURL=null;
    private SharedPref sharedPref;
    private Button btncektagihan;
    private Button btnbayar;
    private Button btnprint;
    /**
     * Holds "5" for a check and "6" for a purchase; KirimTransaksi reads it when the response
     * arrives, so it reflects the last button tapped, not the request being answered.
     */
    private String jenis;
    private String PIN;
    private String idtrx;
    private String msg;
    private String paramtrx;
    private String DEVICE_ID;
    private Button btnshare;
    private String awalpln;
    /**
     * Grid position of the highlighted denomination, with -1 meaning none is chosen yet; the buy
     * button refuses to proceed while it is -1.
     */
    private int previousSelectedPosition = -1;
    private EditText txtidpel;
    private TextView txthasil;
    private TextView txthasilbayar;
    /**
     * Index into produktoken for the chosen denomination, set together with
     * previousSelectedPosition on every grid tap.
     */
    private int selecteditem;
    private String msgx;
    /**
     * Customer number captured when check or buy is tapped; the print button reuses it, so a
     * receipt is always requested for the last number submitted, not for whatever is in the text
     * box now.
     */
    private String Notujuan;
    /**
     * Denomination labels shown in the grid; the product code sent on purchase is awalpln followed
     * by one of these, e.g. the prefix followed by "50".
     */
    final String[] produktoken = {"20", "50", "100", "200", "500", "1000"};
    BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PAIRED_DEVICE = 2;
    BluetoothSocket mmSocket;
    private static final int REQUEST_BLUETOOTH = 201;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Read by the listener thread and written from two threads, hence volatile; it ends the read
     * loop started by beginListenForData.
     */
    volatile boolean stopWorker;
    /**
     * Sent as the mode byte of the font command that CetakPrint writes before each receipt.
     */
    byte FONT_TYPE;
    /**
     * Receipt text built by setupstruk and consumed by CetakPrint when openBT connects.
     */
    private String struk;
    /**
     * Static list of paired devices filled by findBT; onActivityResult resolves the picker's INDEX
     * against it, so its order must match the order the devices were added.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices;


    /**
     * Wires all buttons and the grid; nothing is sent to the server until a confirmation dialog's
     * Yes button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belitokenpln);
        myURL = Appconfig.API_URL;
        GlobalVariable globalVariable = ((GlobalVariable) getApplicationContext());
        awalpln = globalVariable.getKodeawalanPLN();
        sharedPref= new SharedPref(this);
        // The Android ID identifies this device to the server and is also mixed into the MD5
        // Authorization key of every request.
        DEVICE_ID= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        txtidpel=(EditText)findViewById(R.id.txt_idpel_token);
        txthasil=(TextView)findViewById(R.id.txthasilcektoken);
        txthasilbayar=(TextView)findViewById(R.id.txthasilbayartoken);
        // Closes the soft keyboard when the number field loses focus; the buttons trigger this by
        // moving focus to dummy_id.
        txtidpel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // The grid shows produktoken in order, so a tapped position maps straight to an index in
        // that array.
        final GridView gridview = (GridView) findViewById(R.id.gridviewTOKEN);
        gridview.setAdapter(new Adapternominaltoken(this, produktoken));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Highlights the tapped card in green and restores the previous card to grey,
                // unless the same card is tapped twice.
                selecteditem=position;
                CardView vx=(CardView)v;
                RelativeLayout rl = (RelativeLayout) vx.findViewById(R.id.layback);
                rl.setBackgroundColor(Color.parseColor("#4CAF50"));
                TextView txt=vx.findViewById(R.id.txtkodeproduktoken);
                txt.setTextColor(Color.WHITE);
                // getChildAt returns null for -1, which is why vy is only dereferenced inside the
                // -1 check below.
                CardView vy=(CardView)gridview.getChildAt(previousSelectedPosition);
                if (previousSelectedPosition != -1) {
                    if (previousSelectedPosition != position) {
                        RelativeLayout rls = (RelativeLayout) vy.findViewById(R.id.layback);
                        rls.setBackgroundColor(Color.parseColor("#E0E0E0"));
                        TextView txts=vy.findViewById(R.id.txtkodeproduktoken);
                        txts.setTextColor(Color.BLACK);
                    }
                }
                previousSelectedPosition = position;
            }
        });

        btncektagihan=(Button)findViewById(R.id.btncektagihantoken);
        btnshare=(Button)findViewById(R.id.btnsharetoken);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt(msgx);
            }
        });
        btnprint=(Button)findViewById(R.id.btntutuptoken);
        btnprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prints the receipt for Notujuan as last submitted; CekStruk fetches the data,
                // then displaydata drives the Bluetooth printing.
                new CekStruk().execute(DEVICE_ID,Notujuan);
           }
        });
        btncektagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the request as a check, so KirimTransaksi's response handler reveals the
                // payment view instead of the result view.
                jenis="5";
                Notujuan = txtidpel.getText().toString();
                // A fresh random transaction id is drawn on every tap, even if the dialog is then
                // dismissed with No.
                idtrx=String.valueOf(ambilidtrx());
                LinearLayout dummy_id=(LinearLayout)findViewById(R.id.dummy_id);
                dummy_id.requestFocus();
                // When no PIN prompt is configured, the stored PIN from SharedPref is sent;
                // otherwise the user types it into layout_dialog.
                if (sharedPref.istanpapin()){
                    new AlertDialog.Builder(belitokenpln.this)
                            .setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Cek Data:"+Notujuan)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN=sharedPref.getEPIN();
                                    // Form-encoded body written as-is by KirimTransaksi; the
                                    // values are concatenated without URL encoding, so an '&' or
                                    // '=' typed into the number or PIN would split the fields.
                                    paramtrx="uuid="+DEVICE_ID+"&kodeproduk=PLNPREPAID&tujuan="+Notujuan+"&idtrx=&pin="+PIN+"&jenis="+jenis+"&idtrx="+idtrx;
                                    new KirimTransaksi().execute(myURL,paramtrx,DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                else {
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(belitokenpln.this);
                    View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.txtpindialog);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(belitokenpln.this);
                    View myView = layoutInflaterAndroid.inflate(R.layout.titledialog, null);
                    alertDialogBuilder.setCustomTitle(myView);
                    alertDialogBuilder.setTitle("Konfirmasi").setIcon(R.drawable.ic_info_black_48dp);
                    alertDialogBuilder.setView(mView)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The PIN is read when Yes is pressed, not when the dialog
                                    // opens, so whatever the user typed last is sent.
                                    PIN = userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=PLNPREPAID&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksi().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        btnbayar=(Button)findViewById(R.id.btnpaytoken);
        btnbayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jenis="6";
                Notujuan = txtidpel.getText().toString();
                idtrx=String.valueOf(ambilidtrx());
                // Checked before the grid's selection is used, because selecteditem keeps its
                // default 0 until a card is tapped.
                if (previousSelectedPosition == -1) {
                    Toast.makeText(getApplicationContext(), "Pilih nominal token", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Final so the dialog listeners below can capture it; it fixes the denomination at
                // the moment buy is tapped.
                final String nominal=produktoken[selecteditem];
                LinearLayout dummy_id=(LinearLayout)findViewById(R.id.dummy_id);
                dummy_id.requestFocus();
                if (sharedPref.istanpapin()){
                    new AlertDialog.Builder(belitokenpln.this)
                            .setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_info_black_48dp)
                            .setMessage("Yakin Akan Beli?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PIN=sharedPref.getEPIN();
                                    // Product code is awalpln concatenated with the denomination
                                    // label, e.g. prefix plus "100"; the request goes to
                                    // prosesbelitoken through KirimTransaksipulsa.
                                    paramtrx="uuid="+DEVICE_ID+"&kodeproduk="+awalpln+nominal+"&tujuan="+Notujuan+"&idtrx=&pin="+PIN+"&jenis="+jenis+"&idtrx="+idtrx;
                                    new KirimTransaksipulsa().execute(myURL,paramtrx,DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                else {
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(belitokenpln.this);
                    View mView = layoutInflaterAndroid.inflate(R.layout.layout_dialog, null);
                    final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.txtpindialog);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(belitokenpln.this);
                    View myView = layoutInflaterAndroid.inflate(R.layout.titledialog, null);
                    alertDialogBuilder.setCustomTitle(myView);
                    alertDialogBuilder.setTitle("Konfirmasi").setIcon(R.drawable.ic_info_black_48dp);
                    alertDialogBuilder.setView(mView).setMessage("Yakin Akan Beli?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PIN = userInputDialogEditText.getText().toString();
                                    paramtrx = "uuid=" + DEVICE_ID + "&kodeproduk=" + awalpln + nominal + "&tujuan=" + Notujuan + "&idtrx=&pin=" + PIN + "&jenis=" + jenis + "&idtrx=" + idtrx;
                                    new KirimTransaksipulsa().execute(myURL, paramtrx, DEVICE_ID);
                                }
                            })
                            .setNegativeButton("No", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // Opens the contacts picker; the chosen number arrives in onActivityResult under
        // RESULT_PICK_CONTACT and replaces the customer number field.
        final Button pickButton = (Button) findViewById(R.id.cmdkontaktoken);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, RESULT_PICK_CONTACT);
            }
        });
    }

    /**
     * Connects to mmDevice, starts the input listener and immediately prints struk; on any failure
     * it shows a toast and drops the socket so the next attempt creates a new one.
     */
    void openBT() throws IOException {
        try {
            // Fixed service UUID passed to createRfcommSocketToServiceRecord to open the printer's
            // serial channel.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            beginListenForData();
            // Printing runs on the calling thread right after connect, and CetakPrint closes the
            // socket, so every print needs a new openBT call.
            CetakPrint(struk);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Gagal Konek ke printer, Restart Printer", Toast.LENGTH_SHORT).show();
            // Closing here can itself throw IOException, which is why openBT still declares it
            // even though everything else is caught.
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
        }
    }

    /**
     * Starts a background thread that polls the printer's input stream and splits incoming bytes
     * into newline-terminated ASCII lines.
     */
    void beginListenForData() {
        try {
            // Created on the calling thread, which must have a Looper; openBT is reached from
            // UI-thread callbacks, so posts land on the main thread.
            final Handler handler = new Handler();

            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Resets the listener state before the thread starts, so a new connection does not
            // inherit a partial line from the last one.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Stops on interrupt, on stopWorker, or after an IOException sets stopWorker,
                    // such as reading once CetakPrint has closed the socket.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            // available() lets the loop read only what has arrived, so read()
                            // below does not block waiting for more bytes.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // On a newline the bytes gathered so far become one line and
                                    // the buffer restarts at 0; other bytes are appended, e.g.
                                    // "OK\n" yields "OK".
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        // specify US-ASCII encoding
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
                            // Any read failure ends the loop instead of retrying, so a dropped
                            // connection stops the thread.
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
     * Sends the font command and the receipt text, then closes both the stream and the socket;
     * afterwards mmSocket is null and openBT must run again to print.
     */
    void CetakPrint(String strx) throws IOException {
        try {
            // Three blank lines are appended after the receipt body.
            String msg = strx + "\n\n\n";
            // ESC ! n: set font type
            byte[] cc = new byte[]{0x1B, 0x21, FONT_TYPE};
            // The three bytes are ESC, '!' and FONT_TYPE, matching the font command named above.
            mmOutputStream.write(cc);
            mmOutputStream.write(msg.getBytes());
            mmOutputStream.flush();
            mmOutputStream.close();
            mmSocket.close();
            mmSocket = null;
            Toast.makeText(getApplicationContext(), "Print sent", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Restores the initial layout: inquiry view visible, payment and result views hidden, and all
     * texts cleared.
     */
    private void tutup(){
        LinearLayout inq=(LinearLayout) findViewById(R.id.viewinquiry_token);
        inq.setVisibility(View.VISIBLE);
        LinearLayout paym=(LinearLayout) findViewById(R.id.viewpaymenttoken);
        paym.setVisibility(View.INVISIBLE);
        LinearLayout hasil= (LinearLayout) findViewById(R.id.viewhasilbayartoken);
        hasil.setVisibility(View.INVISIBLE);
        txthasil.setText("");
        txthasilbayar.setText("");
        txtidpel.setText("");
    }


    /**
     * Finds a printer: a paired device named exactly "BlueTooth Printerx" is used at once;
     * otherwise the user picks one from ListPairedDevicesActivity.
     */
    @SuppressLint("ResourceType")
    void findBT() {
        try {
            // The static list is rebuilt on every call, so indices returned by the picker refer to
            // this call's pairing order.
            if (btDevices != null) {
                btDevices.clear();
                btDevices = null;
            }
            if (btDevices == null) {
                btDevices = new ArrayAdapter<BluetoothDevice>(
                        getApplicationContext(), android.R.id.text1);
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "No bluetooth adapter available", Toast.LENGTH_SHORT).show();
                return;
            }

            // With Bluetooth off it only asks to enable it; onActivityResult calls findBT again
            // when the user accepts.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            // Devices are added in iteration order until a name match returns early, so after a
            // match the list holds only the devices up to it.
            if (pairedDevices.size() > 0) {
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

            // Reached when no device matches the name; the selection comes back under
            // REQUEST_PAIRED_DEVICE.
            Intent listPairedDevice = new Intent();
            listPairedDevice.setClass(this, ListPairedDevicesActivity.class);
            startActivityForResult(listPairedDevice, REQUEST_PAIRED_DEVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the receipt from the server's "@"-separated msg: field 1 is the token, 2 the name, 3
     * and 4 the tariff, 5 the kWh and 6 the denomination.
     */
    public void setupstruk(String msg) {
        GlobalVariable globalVariable = ((GlobalVariable) getApplicationContext());
        String namareseller = globalVariable.getNamareseller();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String formattedDate = df.format(c.getTime()) + "\n";
        DecimalFormat df2 = new DecimalFormat("#,###,###");
        // msg must yield at least seven fields and field 6 must be an integer; otherwise split or
        // Integer.valueOf throws and struk is not updated.
        String[] split = msg.split("@");
        String nama_seller = namareseller + "\n";
        String idpel = "ID PEL  : " + Notujuan + "\n";
        String nama = "NAMA    : " + split[2] + "\n";
        String tarif = "TARIF   : " + split[3] + "/" + split[4] + "\n";
        String jmlkwh = "JMLKWH  : " + split[5] + "\n";
        // Amounts are grouped with DecimalFormat and padded to width 9 by
        // Cetakstruk.padLeftSpaces, e.g. 20000 formats as "20,000" under an English locale.
        String denom = "DENOM   : " + Cetakstruk.padLeftSpaces(df2.format(Integer.valueOf(split[6])), 9) + "\n";
        // The admin fee is a fixed 2000 in this receipt, not a value from the server.
        String admin = "ADMIN   : " + Cetakstruk.padLeftSpaces(df2.format(2000), 9) + "\n";
        // Total is the denomination plus 2000, e.g. 50000 becomes 52000, shown as "52,000" under
        // an English locale.
        String bayar = "BAYAR   : " + Cetakstruk.padLeftSpaces(df2.format(Integer.valueOf(split[6]) + 2000), 9) + "\n\n";
        String token = "TOKEN: " + split[1] + "\n\n";
        String footer = "Struk ini sbg bukti\npembayaran yg sah\nmohon disimpan\nTERIMA KASIH\nINFORMASI PLN HUB: 123\n";
        struk = nama_seller + "STRUK PEMBELIAN TOKEN PLN\n\n" + formattedDate + idpel + nama + tarif + jmlkwh + denom + admin + "----------------------\n" + bayar + token + footer;
    }

    /**
     * Routes three results: Bluetooth enabled (retry findBT), printer picked (connect and print),
     * and contact picked (fill the number field).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
            findBT();
        if (requestCode == REQUEST_PAIRED_DEVICE) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picker's INDEX, default 0, is looked up in btDevices as filled by the
                    // last findBT call.
                    mmDevice = btDevices.getItem(data.getIntExtra("INDEX", 0));
                    String strDeviceName = data.getStringExtra("DEVICE_NAME");
                    Log.v("Printing Device", mmDevice.getName());
                    Log.v("Printing devicename", strDeviceName);
                    Toast.makeText(getApplicationContext(), "Printing " + strDeviceName, Toast.LENGTH_SHORT).show();
                    openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reads the picked contact; only contacts whose HAS_PHONE_NUMBER is 1 are queried for
        // numbers.
        if (requestCode == RESULT_PICK_CONTACT && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (Integer.valueOf(hasPhone) == 1) {
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    // Each number overwrites the field, so the contact's last listed number wins.
                    while (phones.moveToNext()) {
                        // Normalises the number: "+62" becomes "0" and dashes are removed, e.g.
                        // "+62812-3456-7890" becomes "081234567890".
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("+62", "0").replace("-","");
                        txtidpel.setText(number);
                    }
                    phones.close();
                }
            }
            c.close();
        }
    }
    /**
     * Uses the view's window token, so it needs a view that is attached to the window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shares msgx, the cleaned purchase result set by KirimTransaksipulsa; before a successful
     * purchase it is still null.
     */
    private void shareIt(String msg) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Returns a random transaction id from 100 to 100000 inclusive.
     */
    public static final Integer ambilidtrx(){
        Random random = new Random();
        // nextInt(99901) yields 0..99900, so adding 100 gives 100..100000.
        return 100+random.nextInt(99901);
    }
    /**
     * Returns the lowercase hex MD5 of s's bytes in the platform default charset, always 32
     * characters; an empty string is returned if MD5 is unavailable.
     */
    public final static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF avoids sign extension, and the loop pads single digits, e.g.
                // byte 0x0A gives "a" and then "0a".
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
     * Fetches receipt data from "cetakstruk" for the device id and customer number passed to
     * execute, then hands a successful reply to displaydata.
     */
    public class CekStruk extends AsyncTask<String, String, String> {
        private String urlParameters;
        private ProgressDialog pdia;
        private String urlpost;
        private String content = null;
        private String statuslogin=null;
        private boolean error = false;
        JSONObject responseObj =null;

        @Override
        protected String doInBackground(String... strings) {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());
            // strings[0] is the device id and strings[1] the customer number.
            urlParameters="uuid="+strings[0]+"&idpel="+strings[1]+"&tgl=";
            urlpost= Appconfig.API_URL+"cetakstruk";
            // The Authorization key is built by BayarPLN.md5 from the API key plus the device id.
            String authkey= BayarPLN.md5(Appconfig.API_KEY+strings[0]);
            try {

                HttpURLConnection conn = (HttpURLConnection) new URL(urlpost).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", authkey);
                //add the data that you want to send
                conn.setDoOutput(true);
                //send the request
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Reads the whole response line by line, adding "\n" after each, so the JSON text
                // keeps its line structure.
                BufferedReader in=new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line="";
                while((line=in.readLine())!=null)
                {
                    sb.append(line+"\n");
                }
                in.close();
                content=sb.toString();

            }  catch (final Exception e) {
                e.printStackTrace();
                // The error flag makes onPostExecute show content as a toast instead of parsing
                // it.
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(belitokenpln.this);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            Log.v("ResponsData:",result);
            // On success the raw reply goes to displaydata; result and content are the same string
            // here.
            if (error) {
                Toast toast=Toast.makeText(getApplicationContext(),content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            } else {
                displaydata(content);
            }
        }

    }

    /**
     * Posts a purchase to "prosesbelitoken" and, on status "0", swaps the screen to the result
     * view with a cleaned message that the share button later sends.
     */
    private class KirimTransaksipulsa extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;
        @Override
        protected String doInBackground(String... params) {
            String data=params[1];
            // params[2] is the device id; the Authorization key is the MD5 of the API key followed
            // by it.
            final String authkey=md5(Appconfig.API_KEY+params[2]);
            try {
                URL yURL = new URL(params[0]+"prosesbelitoken");
                HttpURLConnection conn = (HttpURLConnection) yURL.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization",authkey);
                //add the data that you want to send
                conn.setDoOutput(true);
                //send the request
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();

                BufferedReader in=new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line="";
                while((line=in.readLine())!=null)
                {
                    sb.append(line+"\n");
                }
                in.close();
                // hasil stays null when any step throws, which onPostExecute treats as a failed
                // connection.
                hasil=sb.toString();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return hasil;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(belitokenpln.this);
            pdia.setMessage("Mohon ditunggu...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            // The progress dialog is dismissed first, so it closes even when the reply is missing
            // or malformed.
            if (result == null) { // the request failed
                Toast.makeText(getApplicationContext(), "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject json= null;
            try {
                json = new JSONObject(result);
                msg =json.getString("msg");
                String stats =json.getString("status");
                // status "0" means success; any other status shows msg in an Info dialog, and a
                // missing field ends in the JSONException handler with nothing shown.
                switch (stats) {
                    case "0":
                        LinearLayout inq = (LinearLayout) findViewById(R.id.viewinquiry_token);
                        inq.setVisibility(View.INVISIBLE);
                        LinearLayout paym = (LinearLayout) findViewById(R.id.viewpaymenttoken);
                        paym.setVisibility(View.INVISIBLE);
                        LinearLayout hasilbayar = (LinearLayout) findViewById(R.id.viewhasilbayartoken);
                        hasilbayar.setVisibility(View.VISIBLE);
                        txthasil.setText("");
                        // Turns "@" separators into new lines and removes the "PLNPREPAIDINQ" and
                        // "RC:00" markers, e.g. "RC:00@NAMA" becomes "NAMA".
                        msgx = msg.replace("@", "\n").replace("PLNPREPAIDINQ", "").replace("RC:00", "").trim();
                        txthasilbayar.setText(msgx);
                        break;
                    default:
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(belitokenpln.this);
                        alertDialogBuilder.setTitle("Info").setIcon(R.drawable.ic_info_black_48dp);
                        alertDialogBuilder
                                .setMessage(msg)
                                .setPositiveButton("OK", null);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to "ppob"; a success reply is shown according to jenis, with "5" moving to the payment
     * view and "6" to the result view.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private String hasil;
        @Override
        protected String doInBackground(String... params) {
            String data=params[1];
            final String authkey=md5(Appconfig.API_KEY+params[2]);
            try {
                // Same form body and Authorization scheme as KirimTransaksipulsa, only the
                // endpoint differs.
                URL yURL = new URL(params[0]+"ppob");
                HttpURLConnection conn = (HttpURLConnection) yURL.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization",authkey);
                //add the data that you want to send
                conn.setDoOutput(true);
                //send the request
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();

                BufferedReader in=new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line="";
                while((line=in.readLine())!=null)
                {
                    sb.append(line+"\n");
                }
                in.close();
                hasil=sb.toString();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return hasil;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(belitokenpln.this);
            pdia.setMessage("Mohon ditunggu...");
            // Not cancellable, so the user cannot dismiss the progress dialog while the check is
            // running.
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
            Log.v("resp:",result);
            JSONObject json= null;
            try {
                json = new JSONObject(result);
                msg =json.getString("msg");
                String stats =json.getString("status");
                switch (stats) {
                    case "0":
                        // jenis is read now, not when the request was sent, so a later tap on the
                        // other button changes how this reply is shown.
                        switch (jenis) {
                            case "5":
                                LinearLayout inq = (LinearLayout) findViewById(R.id.viewinquiry_token);
                                inq.setVisibility(View.INVISIBLE);
                                LinearLayout paym = (LinearLayout) findViewById(R.id.viewpaymenttoken);
                                paym.setVisibility(View.VISIBLE);
                                txthasil.setText(msg.replace("@", "\n").replace("PLNPREPAIDINQ", "").replace("RC:00", "").trim());
                                break;
                            // Unlike the purchase path, the message is shown raw and msgx is not
                            // set, so share keeps the earlier value.
                            case "6":
                                LinearLayout inq2 = (LinearLayout) findViewById(R.id.viewinquiry_token);
                                inq2.setVisibility(View.INVISIBLE);
                                LinearLayout paym2 = (LinearLayout) findViewById(R.id.viewpaymenttoken);
                                paym2.setVisibility(View.INVISIBLE);
                                LinearLayout hasil2 = (LinearLayout) findViewById(R.id.viewhasilbayartoken);
                                hasil2.setVisibility(View.VISIBLE);
                                txthasil.setText("");
                                txthasilbayar.setText(msg);
                                break;
                        }
                        break;
                    default:
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(belitokenpln.this);
                        alertDialogBuilder.setTitle("Info").setIcon(R.drawable.ic_info_black_48dp);
                        alertDialogBuilder.setMessage(msg).setPositiveButton("OK", null);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Parses the cetakstruk reply; on status "0" it builds and shows struk, then prints it,
     * otherwise it shows msg as a toast.
     */
    private void displaydata(String output){
        try {
            JSONObject json = new JSONObject(output);
            String stats = json.getString("status");
            msg = json.getString("msg");
            if (stats.equals("0")){
                setupstruk(msg);
                txthasilbayar.setText(struk);
                // With no device remembered, findBT searches or asks for one; once mmDevice is
                // set, later prints reconnect through openBT directly.
                if(mmDevice==null) {
                    findBT();
                } else {
                    try {
                        openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else  {
                Toast toast=Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }
}
