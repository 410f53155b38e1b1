/*
 * Looks up a past payment by customer ID and prints its receipt on a Bluetooth printer. A tap on
 * the check button sends the device's Android ID and the customer ID to a server through CekStruk.
 * The JSON reply goes to displaydata, which picks one of four receipt builders by spinner
 * position, stores the text in struk and shows it on screen. The print button then runs findBT to
 * pick a paired device, or openBT once mmDevice is set; openBT connects, starts the reader thread
 * and hands struk to CetakPrint. CetakPrint closes the socket after every print, so each print
 * opens a fresh connection.
 */
package id.co.dranofen.chotapayment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Cetakstruk extends AppCompatActivity {

    /**
     * Android ID of this device. It is sent to the server as uuid and is also hashed with the API
     * key for the Authorization header.
     */
    private String DEVICE_ID;
    private TextView txthasil,txtidpel,txtadminbank;
    private Button btncek,btnprint;
    private Spinner dropdown;
    /**
     * idpel holds the ID from the last check and is printed on every receipt. struk holds the
     * receipt text built from the last successful reply; it is both the text shown on screen and
     * the text sent to the printer.
     */
    private String idpel,msg,struk;
    /**
     * Request codes that let onActivityResult tell the enable-Bluetooth prompt apart from the
     * device picker.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PAIRED_DEVICE = 2;
    private Calendar calendar;

    //Bluetooth module
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;

    /**
     * Static, so one device list is shared by every instance of the activity. findBT rebuilds it,
     * and onActivityResult looks up the picked device in it by index.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices = null;

    /**
     * Next free slot in readBuffer while the reader thread collects one line.
     */
    int readBufferPosition;
    /**
     * Volatile because the reader thread checks it on every loop and sets it on an I/O failure,
     * while closeBT sets it from another thread.
     */
    volatile boolean stopWorker;
    /**
     * Last byte of the three-byte header that CetakPrint sends before the text; it stays 0 unless
     * assigned.
     */
    byte FONT_TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetakstruk);

        DEVICE_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        dropdown = (Spinner)findViewById(R.id.spinner_cetak);
        // The order matters: displaydata and CekStruk both switch on the selected position, so 0
        // is TOKEN, 1 PLNPASCA, 2 TELKOM and 3 BPJS.
        String[] items = new String[]{"TOKEN","PLNPASCA","TELKOM","BPJS"};
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,items);
        dropdown.setAdapter(adapter);

        txthasil = (TextView) findViewById(R.id.txthasilcek);
        txtidpel = (TextView) findViewById(R.id.txtidpelcetakstruk);
        txtadminbank = (TextView) findViewById(R.id.txtadminbank_cetakstruk);
        // Hides the soft keyboard once the result view loses focus.
        txthasil.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasfocus){
                if(!hasfocus) hideKeyboard(view);
            }
        });

        btncek = (Button) findViewById(R.id.btncekstruk);
        btncek.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Saved to the field before the request starts, because the receipt builders print
                // this stored value instead of reading the input again.
                idpel = txtidpel.getText().toString().trim();
                // Nothing is sent when the input is empty.
                if(txtidpel.length()>0){
                    // Runs the lookup off the UI thread; its result reaches displaydata through
                    // onPostExecute.
                    new CekStruk().execute(DEVICE_ID,idpel);
                    LinearLayout focusable = (LinearLayout) findViewById(R.id.dummy_id); // takes the focus away from the input field
                    focusable.requestFocus();
                    // Hides the previous receipt and the print button so an old receipt can't be
                    // printed while the new request runs. displaydata shows them again on success.
                    LinearLayout stk = (LinearLayout) findViewById(R.id.hasilcekcetak);
                    stk.setVisibility(View.GONE);
                    btnprint.setVisibility(View.GONE);
                }
            }
        });

        btnprint = (Button) findViewById(R.id.btnprintcetakstruk);
        btnprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first print a device must be found. Later prints reuse mmDevice and only
                // reconnect, because CetakPrint closes the socket each time.
                if(mmDevice==null){
                    findBT();
                }
                else {
                    try {
                        openBT();
                    } catch (IOException e){
                        e.printStackTrace();}
                }
            }
        });
    }

    public void hideKeyboard(View v){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes a connection that is still open when the activity goes away. After a finished
        // print, mmSocket is already null and this does nothing.
        try {
            if(mmSocket != null){
                mmOutputStream.close();
                mmSocket.close();
                mmSocket = null;
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the prepaid token receipt from an @-separated reply. Field 1 is the token, 2 the
     * name, 3 and 4 the tariff and power, 5 the kWh amount, and 6 the denomination as an integer.
     */
    public void setupstruk(String data){
        GlobalVariable appVariable = ((GlobalVariable) getApplicationContext());
        String workLine = appVariable.getNamareseller() + "\n";
        workLine += "STRUK PEMBELIAN TOKEN PLN" + "\n\n";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        workLine += sdf.format(now.getTime())+"\n";

        DecimalFormat formatter = new DecimalFormat( "#,###,###" );
        // Admin fee typed by the user, or 0 when the field is empty. Text that is not an integer
        // makes parseInt throw.
        int nilaiadmin  = txtadminbank.length() > 0 ? Integer.parseInt(txtadminbank.getText().toString()) : 0;

        String[] splitdata = data.split("@");
        workLine += "ID PEL  : " + idpel + "\n";
        workLine += "NAMA    : " + splitdata[2] + "\n";
        workLine += "TARIF   : " + splitdata[3]+"/"+splitdata[4] + "\n";
        workLine += "JMLKWH  : " + splitdata[5] + "\n";
        workLine += "DENOM   : " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[6])),9) + "\n";
        workLine += "ADMIN   : " + padLeftSpaces(formatter.format(nilaiadmin),9) + "\n";
        workLine += "----------------------" + "\n";
        // The total is the denomination plus admin. For example, 20000 and 2500 give 22500, which
        // is formatted with grouping and then dot-padded to 9 characters.
        workLine += "BAYAR   : " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[6])+nilaiadmin),9) + "\n\n";
        workLine += "TOKEN: " + splitdata[1] + "\n\n";
        workLine += "Struk ini sbg bukti" + "\n";
        workLine += "pembayaran yg sah" + "\n";
        workLine += "mohon disimpan" + "\n";
        workLine += "TERIMA KASIH" + "\n";
        workLine += "INFORMASI PLN HUB: 123"+"\n";

        struk = workLine;
    }

    /**
     * Builds the postpaid electricity receipt. The reply holds @-separated items, each in
     * key:value form, and only the text after the first colon (and before any second one) is kept.
     * The bill, admin and total come from items 7, 8 and 9, so the total is printed as the server
     * sent it rather than computed here.
     */
    public void setupstrukplnpasca(String data){
        GlobalVariable appVariable = ((GlobalVariable) getApplicationContext());
        String workLine = appVariable.getNamareseller() + "\n";
        workLine += "STRUK PEMBAYARAN TAGIHAN LISTRIK" + "\n\n";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        workLine += sdf.format(now.getTime())+"\n\n";

        DecimalFormat formatter = new DecimalFormat( "#,###,###" );
        int nilaiadmin  = txtadminbank.length() > 0 ? Integer.parseInt(txtadminbank.getText().toString()) : 0;

        String[] splitdata = data.split("@");
        workLine += "ID PEL      : " + idpel + "\n";
        workLine += "NAMA        : " + splitdata[3].split(":")[1] + "\n";
        workLine += "TARIF       : " + splitdata[4].split(":")[1] + "\n";
        workLine += "BLNTH       : " + splitdata[6].split(":")[1] + "\n";
        workLine += "STANDMETER  : " + splitdata[10].split(":")[1] + "\n";
        workLine += "NOREF       : " + splitdata[11].split(":")[1] + "\n";
        workLine += "RPTAG PLN   : Rp " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[7].split(":")[1])),9) + "\n";
        workLine += "ADMIN BANK  : Rp " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[8].split(":")[1])),9) + "\n";
        workLine += "--------------------------" + "\n";
        workLine += "TOTAL BAYAR : Rp " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[9].split(":")[1])),9) + "\n\n";

        workLine += "Struk ini sbg bukti" + "\n";
        workLine += "pembayaran yg sah" + "\n";
        workLine += "mohon disimpan" + "\n";
        workLine += "TERIMA KASIH" + "\n";
        workLine += "INFORMASI PLN HUB: 123"+"\n";

        struk = workLine;
    }

    /**
     * Builds the BPJS receipt. The whole reply is split on every colon, and each piece is cut at
     * its first comma, which leaves the value that followed the previous key. Pieces 12 to 14 are
     * the amounts. Any failure is caught and struk keeps its previous value, which displaydata
     * then shows.
     */
    public void setupstrukbpjs(String data){
        GlobalVariable appVariable = ((GlobalVariable) getApplicationContext());
        String workLine = appVariable.getNamareseller() + "\n";
        workLine += "STRUK PEMBAYARAN" + "\n";
        workLine += "IURAN BPJS Kesehatan" + "\n\n";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        workLine += sdf.format(now.getTime())+"\n\n";

        DecimalFormat formatter = new DecimalFormat( "#,###,###" );
        int nilaiadmin  = txtadminbank.length() > 0 ? Integer.parseInt(txtadminbank.getText().toString()) : 0;

        try {
            String[] splitdata = data.split(":");
            workLine += "NO.VA    : " + idpel + "\n";
            workLine += "NAMA     : " + splitdata[6].split(",")[0] + "\n";
            workLine += "CABANG   : " + splitdata[7].split(",")[0] + "\n";
            workLine += "JML      : 1 BULAN" + "\n";
            workLine += "NOREF    : " + splitdata[10].split(",")[0] + "\n";
            workLine += "IURAN    : Rp." + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[12].split(",")[0])), 9) + "\n";
            // This line is padded to 10 characters, unlike the 9 used on the lines around it.
            workLine += "ADMIN    : Rp." + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[13].split(",")[0])), 10) + "\n";
            workLine += "-----------------------------------" + "\n";
            workLine += "TOTAL    : Rp." + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[14].split(",")[0])), 9) + "\n\n";

            workLine += "Struk ini sbg bukti" + "\n";
            workLine += "pembayaran yg sah" + "\n";
            workLine += "TERIMA KASIH" + "\n";

            struk = workLine;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Telkom receipt from @-separated key:value items. Items 1, 2, 3 and 5 are printed
     * as text, and items 6, 7 and 8 as amounts. On any failure struk stays unchanged.
     */
    public void setupstruktelkom(String data){
        GlobalVariable appVariable = ((GlobalVariable) getApplicationContext());
        String workLine = appVariable.getNamareseller() + "\n";
        workLine += "STRUK PEMBAYARAN TAGIHAN TELKOM" + "\n\n";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        workLine += sdf.format(now.getTime())+"\n";

        DecimalFormat formatter = new DecimalFormat( "#,###,###" );

        String[] splitdata = data.split("@");
        try {
            workLine += "\n";
            workLine += "ID PEL       : " + idpel + "\n";
            workLine += "NAMA         : " + splitdata[1].split(":")[1] + "\n";
            workLine += "BLN/TH       : " + splitdata[2].split(":")[1] + "\n";
            workLine += "BILLREFF     : " + splitdata[3].split(":")[1] + "\n";
            workLine += "NOREF        : " + splitdata[5].split(":")[1] + "\n";
            workLine += "RP TAGIHAN   : Rp " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[6].split(":")[1])), 9) + "\n";
            workLine += "ADMIN BANK   : RP " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[7].split(":")[1])), 9) + "\n";
            workLine += "------------------------" + "\n";
            workLine += "TOTAL BAYAR  : Rp " + padLeftSpaces(formatter.format(Integer.parseInt(splitdata[8].split(":")[1])), 9) + "\n\n";

            workLine += "Struk ini sbg bukti" + "\n";
            workLine += "pembayaran yg sah" + "\n";
            workLine += "mohon disimpan. " + "\n";
            workLine += "TERIMA KASIH. " + "\n";

            struk = workLine;
        }catch (Exception e) {e.printStackTrace();
        }
    }

    /**
     * Pads the text on the left to the given width with String.format, then turns every space into
     * a dot. For example, ("22,500", 9) gives "   22,500" and then "...22,500". Input already at
     * least that long is returned unpadded, but its spaces are still replaced.
     */
    public static String padLeftSpaces(String inputString, int length) {
        return String.format("%1$" + length + "s", inputString).replace(' ','.');
    }

    /**
     * Picks a printer. If Bluetooth is available and on, it collects the bonded devices and
     * connects straight away to one whose name matches exactly. Otherwise it opens the picker
     * activity, and the choice is handled in onActivityResult.
     */
    @SuppressLint("ResourceType") void findBT() {
        try {

            // The list is emptied and replaced on every call, so repeated searches don't pile up
            // duplicates.
            if(btDevices != null){
                btDevices.clear();
                btDevices = null;
            }

            if(btDevices == null){
                btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.id.text1);
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(),"No bluetooth adapter available", Toast.LENGTH_SHORT).show();
                return;
            }

            // If Bluetooth is off, the user is asked to turn it on and the search stops here;
            // onActivityResult calls findBT again when the user agrees.
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // Each bonded device is appended in set iteration order. An exact name match connects
            // at once and skips the picker, and devices after the match are not added.
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices
                        ){
                    btDevices.add(device);

                    Log.v("Printer Device:",device.getName());

                    if(device.getName().equals("BlueTooth Printerx")) {
                        mmDevice = device;
                        openBT();
                        return;
                    }
                }
            }

            // With no match, ListPairedDevicesActivity is opened; its result comes back under
            // REQUEST_PAIRED_DEVICE.
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setClass(this, ListPairedDevicesActivity.class );
            startActivityForResult(intentOpenBluetoothSettings, REQUEST_PAIRED_DEVICE);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The search restarts once the user has turned Bluetooth on.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK){
            findBT();
        }
        if(requestCode == REQUEST_PAIRED_DEVICE){
            if(resultCode == RESULT_OK) {

                try {

                    // The picker's INDEX extra (0 if absent) is used as a position in btDevices,
                    // so it has to follow the order in which findBT added devices. DEVICE_NAME is
                    // only used for the log and the toast.
                    mmDevice = btDevices.getItem(data.getIntExtra("INDEX", 0));

                    String name = data.getStringExtra("DEVICE_NAME");

                    Log.v("Printing Device",mmDevice.getName());
                    Log.v("Printing devicename",name);


                    Toast.makeText(getApplicationContext(),"Printing " + name,Toast.LENGTH_SHORT).show();

                    openBT();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

        }
    }

    // this will open bluetooth
    void openBT() throws IOException {
        // connect blocks until it links or fails. The streams are taken next, and the reader is
        // started before printing. On any failure the user is told, and a half-open socket is
        // closed so the next tap starts over.
        try {

            //Standard Serial UUID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();

            CetakPrint(struk);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"Gagal Konek ke printer, Restart Printer",Toast.LENGTH_SHORT).show();
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
        }
    }


    // after opening a connection to bluetooth printer device,
    // we have to listen and check if a data were sent to be printed.
    void beginListenForData() {
        try {

            // The Handler is bound to the calling thread, which is the UI thread when this is
            // reached from a click or an activity result, so posted runnables run there.
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            // Collects the bytes of the current line until the delimiter; it can hold 1024 bytes.
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Polls available() instead of blocking in read. The loop ends on an
                    // interrupt, on stopWorker, or on an IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // On a newline the collected bytes become a US-ASCII string
                                    // and the position is reset; the newline itself is not stored.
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

                        }  catch (IOException ex) {
                            // An IOException, such as one from a closed stream, ends the loop.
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


    // this will send text data to be printed by the bluetooth printer
    void CetakPrint(String msg) throws IOException {
        // Writes the header first, then the text with three newlines added, encoded in the
        // platform default charset. It then flushes and closes both the stream and the socket,
        // which ends this connection. mmDevice is kept, so the next print reconnects through
        // openBT.
        try {

            Toast.makeText(getApplicationContext(),"Printing....",Toast.LENGTH_SHORT).show();
            msg = msg + "\n\n\n";
            byte[] format = { 27, 33, FONT_TYPE};
            mmOutputStream.write(format);
            mmOutputStream.write(msg.getBytes());

            mmOutputStream.flush();
            mmOutputStream.close();
            mmSocket.close();

            mmSocket = null;


            Toast.makeText(getApplicationContext(),"Print sent",Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // close the connection to bluetooth printer.
    void closeBT() throws IOException {
        // Stops the reader and waits a second so its loop can see the flag. It then closes the
        // streams and socket and clears mmDevice, so the next print goes back through findBT.
        try {
            stopWorker = true;
            Thread.sleep(1000);
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();

            mmDevice = null;
            mmSocket = null;

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The reply is JSON with status and msg. A status of "0" means msg holds the receipt data,
     * which goes to the builder chosen by the spinner; any other status shows msg as a toast. Bad
     * JSON or a missing key throws JSONException, which is logged, and nothing is shown.
     */
    private void displaydata(String result) {
        try {
            Log.v("ResponsData:",result);
            JSONObject jsonObj = new JSONObject(result);
            String status = jsonObj.getString("status");
            msg  = jsonObj.getString("msg");

            if(status.equals("0")){
                switch (dropdown.getSelectedItemPosition()){
                    case 0 :
                        setupstruk(msg);
                        break;
                    case 1 :
                        setupstrukplnpasca(msg);
                        break;
                    case 2 :
                        setupstruktelkom(msg);
                        break;
                    case 3 :
                        setupstrukbpjs(msg);
                        break;
                }

                // Shows struk on screen; this is the same text that print sends.
                txthasil.setText(struk);

                LinearLayout stk = (LinearLayout) findViewById(R.id.hasilcekcetak);
                stk.setVisibility(View.VISIBLE);

                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                btnprint.setVisibility(View.VISIBLE);
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes params[0] as the device ID and params[1] as the customer ID. It returns either the
     * response body or an error text, and the error flag tells onPostExecute which one it got.
     */
    public class CekStruk extends AsyncTask<String, String, String> {
        private String urlParameters, urlpost;
        private String content = null;
        private String statuslogin = null;
        private boolean error = false;
        JSONObject responseObj = null;
        private ProgressDialog pdia;

        @Override
        protected String doInBackground(String... params) {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());

            // Position 0 posts to Appconfig.API_URL plus "cetakstruk" with an empty tgl. The other
            // positions post to one shared receipt endpoint with today's date as dd-MM-yyyy and a
            // kode naming the product.
            switch (dropdown.getSelectedItemPosition()){
                case 0 :
                    urlParameters = "uuid=" + params[0] + "&idpel=" + params[1] + "&tgl=";
                    urlpost = Appconfig.API_URL + "cetakstruk";
                    break;
                case 1 :
                    urlParameters = "uuid=" + params[0] + "&idpel=" + params[1] +
                            "&tanggal=" + formattedDate + "&kode=PLN";
                    urlpost = "http://receipt-host.example/strukapp.php";
                    break;
                case 2 :
                    urlParameters = "uuid=" + params[0] + "&idpel=" + params[1] +
                            "&tanggal=" + formattedDate + "&kode=TELKOM";
                    urlpost = "http://receipt-host.example/strukapp.php";
                    break;
                case 3 :
                    urlParameters = "uuid=" + params[0] + "&idpel=" + params[1] +
                            "&tanggal=" + formattedDate + "&kode=BPJSKS";
                    urlpost = "http://receipt-host.example/strukapp.php";
                    break;
            }
            // The Authorization header is the hash that BayarPLN.md5 returns for API_KEY followed
            // by the device ID.
            String hash = BayarPLN.md5(Appconfig.API_KEY+ params[0]);
            try {
                Log.v("POSTData:",urlpost+"==="+urlParameters);
                URL url = new URL(urlpost);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", hash);
                // setDoOutput allows a request body; the parameter string is written to it
                // unchanged as the POST body.
                connection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
                dStream.writeBytes(urlParameters);
                dStream.flush();
                dStream.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                StringBuilder responseOutput = new StringBuilder();

                // readLine strips line endings, so each one is added back as "\n".
                while((line = br.readLine()) != null ) {
                    responseOutput.append(line + "\n");
                }
                br.close();

                content = responseOutput.toString();

            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            return content;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(Cetakstruk.this);
            pdia.setMessage("Loading data...");
            pdia.show();

        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            Log.v("ResponsData:",result);
            if(error) {
                Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();

            } else {
                displaydata(content);
            }
        }

    }
}
