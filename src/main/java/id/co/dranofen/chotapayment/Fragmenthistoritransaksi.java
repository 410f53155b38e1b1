/*
 * Shows this device's transaction history from the server and turns a chosen entry into a receipt.
 * From the receipt dialog the user can set the price, share a short text, or print to a paired
 * Bluetooth printer. onCreateView wires the list, the dialog and swipe-to-refresh, then starts
 * GetData, which posts the device id off the UI thread and passes the JSON reply to displaydata.
 * displaydata refills seven parallel arrays indexed by list position, and a list click copies one
 * position into the Struk fields for buildStruk. Printing runs findBT, then openBT, then
 * CetakPrint, which writes the current struk and closes the socket.
 */
package id.co.dranofen.chotapayment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragmenthistoritransaksi extends Fragment {
    private View Fview;
    private SwipeRefreshLayout swipeContainer;
    /**
     * myURL is the API base that GetData appends the endpoint name to; DEVICE_ID is the ANDROID_ID
     * sent as the uuid parameter and used in the request signature.
     */
    private String myURL = null,DEVICE_ID;
    /**
     * Parallel arrays with one entry per history row, where the same index in each refers to the
     * same transaction; the starting values hold a single row until displaydata replaces all seven
     * with arrays of equal length.
     */
    private String[] waktu={"10-02-2016 01:06:20"};
    private String[] kodetujuan={"1.000.213"};
    private String[] sn={"Valid"};
    private String[] harga={"BCA"};
    private String[] status={"BCA"};
    private String[] produk={"-"};
    private String[] tujuan={"-"};
    ListView list;
    /**
     * struk is the full receipt text; the Struk_ fields hold the selected row and the user-entered
     * price, and Struk_Harga keeps the last entered price across row selections because a click
     * does not reset it.
     */
    private String struk,Struk_produk,Struk_SN,Struk_tujuan,Struk_waktu,Struk_Harga;
    private View viewDialog;
    Dialog dialog;TextView textView;
    /**
     * Text sent by the share button: the selected row's kodetujuan and sn joined by a space, so
     * "X1" and "123" give "X1 123".
     */
    String format;

    /**
     * Request codes that let onActivityResult tell the enable-Bluetooth reply from the
     * device-picker reply.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PAIRED_DEVICE = 2;

    ArrayAdapter<String> adapter;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices collected by findBT in bonded-set order; onActivityResult resolves the picker's
     * INDEX against this list, and being static it outlives any one fragment instance.
     */
    private static ArrayAdapter<BluetoothDevice> btDevices;
    BluetoothDevice  mmDevice;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Bytes received from the printer collect here between newline delimiters on the worker
     * thread; stopWorker is volatile so the worker loop sees a stop set from another thread.
     */
    byte[] readBuffer;
    int readBufferPosition;
    volatile boolean stopWorker;
    /**
     * Third byte of the prefix written before each print job; this class never assigns it, so it
     * keeps the default 0 unless set from elsewhere.
     */
    byte FONT_TYPE;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fview=inflater.inflate(R.layout.layout_histori_transaksi,container,false);
        // The receipt dialog view is inflated once and reused for every row, so buildStruk only
        // has to replace its text.
        viewDialog =inflater.inflate(R.layout.dialogprintpulsa,container,false);
        myURL= Appconfig.API_URL;
        DEVICE_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        dialog=new Dialog(getContext());
        dialog.setContentView(viewDialog);
        // Starts at "0" so the receipt shows "Rp.0" until the user enters a price.
        Struk_Harga ="0";
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //set up text
        textView = (TextView) viewDialog.findViewById(R.id.printdetailpulsa);
        //set up button
        Button shareBtn = (Button) viewDialog.findViewById(R.id.btnshareprintpulsa);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares only the short format text, not the full receipt.
                shareIt(format);
            }
        });

        Button setharga = (Button) viewDialog.findViewById(R.id.btnsethargastrukpulsa);
        setharga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Set Harga");

// Set up the input
                final EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                builder.setView(input);
// Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is used as it is, so an empty entry prints "Rp." with
                        // nothing after it; rebuilding right away updates the open dialog.
                        Struk_Harga = input.getText().toString();
                        buildStruk();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        Button print = (Button) viewDialog.findViewById(R.id.btnprintpulsa);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first print has no device yet and goes through findBT, which itself calls
                // openBT when it settles on one; later prints reuse mmDevice and reconnect,
                // because CetakPrint closes the socket after each job.
                if(mmDevice==null) {
                    findBT();
                }else {
                    try {
                        openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        list=(ListView)Fview.findViewById(R.id.listhistoritransaksi);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position,
                                    long id) {
                // position indexes every parallel array, so an exception here, for example when
                // the list and arrays are out of step, is logged and the dialog is not shown.
                try {
                    Log.v("KLIK",kodetujuan[position]);
                    format =kodetujuan[position]+" "+sn[position];
                    Struk_produk=produk[position];
                    Struk_SN=sn[position];
                    Struk_tujuan=tujuan[position];
                    Struk_waktu=waktu[position];
                    buildStruk();
                    dialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        swipeContainer = (SwipeRefreshLayout)Fview.findViewById(R.id.swip_refresh_trx);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the same arguments as the first load: base URL, device id, and an
                // empty tgl filter.
                new GetData(getContext()).execute(myURL,DEVICE_ID,"");
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        new GetData(getContext()).execute(myURL,DEVICE_ID,"");
        return Fview;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Closes only when a connection is still held; CetakPrint normally clears mmSocket
            // after each job, so this handles one left open.
            if (mmSocket != null) {
                mmOutputStream.close();
                mmSocket.close();
                mmSocket = null;
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the receipt from the reseller name kept in the GlobalVariable application object plus
     * the Struk fields, and must run after those fields are set; any field still null appears as
     * "null". The cast requires the app's Application class to be GlobalVariable.
     */
    private void buildStruk(){
        String nama=((GlobalVariable) getContext().getApplicationContext()).getNamareseller()+"\n";
        String waktu="Waktu     : "+Struk_waktu+"\n";
        String proku="Pulsa     : "+Struk_produk+"\n";
        String tuju="No HP     : "+Struk_tujuan+"\n";
        String harga="Harga     : Rp."+Struk_Harga+"\n\n";
        String serial="No Seri   : "+Struk_SN+"\n\n";
        struk ="STRUK PEMBELIAN PULSA\n\n"
                +nama
                +waktu
                +proku
                +tuju
                +harga
                +serial
                +"Struk ini sbg bukti\npembayaran yg sah\nTERIMA KASIH\n";
        textView.setText(struk);
    }
    /**
     * Opens the system chooser with a plain-text ACTION_SEND, using the app name as the subject.
     */
    private void shareIt(String data) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, data);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Non-static inner task, so it can reach swipeContainer and displaydata; params are [0] base
     * URL, [1] device id, [2] date filter.
     */
    public class GetData extends AsyncTask<String,String,String> {
        private ProgressDialog pdia;
        private Context context;
        private String content = null;
        private boolean error = false;
        private String xurl,uuid;
        JSONObject responseObj = null;

        public GetData(Context c) {

            context = c;
        }

        @Override
        protected String doInBackground(String... params) {
            // Builds a form body such as "uuid=abc&tgl="; the values are concatenated without URL
            // encoding.
            String data = "";
            data += "uuid=" + params[1];
            data+="&tgl="+params[2];
            Log.v("Paramter",data);
            // The Authorization header is BayarPLN.md5 of the API key joined with the device id.
            String signature = BayarPLN.md5(Appconfig.API_KEY + params[1]);
            try {
                // The endpoint name is appended directly, so API_URL must already end with the
                // path separator.
                URL url = new URL(params[0]+"historitrx");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Authorization", signature);
                httpURLConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();


                // Reads the whole reply line by line, and each line gets a "\n" back.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line + "\n");
                }

                reader.close();
                content=sb.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            // onPostExecute reads the content field rather than this return value, but both hold
            // the same string.
            return content;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created and shown on the UI thread before the background work starts, and dismissed
            // on both the success and the error path.
            pdia = new ProgressDialog(context);
            pdia.setMessage("Loading data...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdia.dismiss();
            if (!error) {

                // On success the refresh indicator is stopped inside displaydata; on failure it is
                // stopped below and the message is shown as a toast.
                displaydata(context, content);
            } else {
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
                Toast.makeText(context, content, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Starts a load with the caller's context and values; cariopr is sent as the tgl parameter.
     */
    public void FGetdata(Context context,String url,String uuid,String cariopr){

        new GetData(context).execute(url,uuid,cariopr);

    }


    /**
     * Expects a body like {"data":[{"waktu","kodetujuan","sn","harga","tujuan","kode","status"}]};
     * a reply with two entries gives arrays of length 2. A missing key throws JSONException, which
     * ends the method before the adapter is replaced.
     */
    public void displaydata(Context c,String hasil){
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
        try {
            Log.v("respons",hasil);
            JSONObject resobj=new JSONObject(hasil);
            JSONArray ja=resobj.getJSONArray("data");
            waktu=new String[ja.length()];
            kodetujuan=new String[ja.length()];
            sn=new String[ja.length()];
            harga=new String[ja.length()];
            status=new String[ja.length()];
            produk=new String[ja.length()];
            tujuan=new String[ja.length()];
            Log.v("Jml Data",String.valueOf(ja.length()));
            for(int i=0;i<ja.length();i++){
                JSONObject jsa=ja.getJSONObject(i);
                waktu[i]=jsa.getString("waktu");
                kodetujuan[i]=jsa.getString("kodetujuan");
                sn[i]=jsa.getString("sn");
                harga[i]=jsa.getString("harga");
                tujuan[i]=jsa.getString("tujuan");
                // The receipt's product comes from the "kode" key.
                produk[i]=jsa.getString("kode");
                status[i]=jsa.getString("status");
             }

            try {
                // c must be an Activity, because the list is looked up through it rather than
                // through Fview.
                Activity a = (Activity) c;
                list = (ListView)a.findViewById(R.id.listhistoritransaksi);
                // The adapter gets five of the arrays; produk and tujuan are used only when
                // building the receipt.
                Adapterhistoritransaksi adapt=new Adapterhistoritransaksi(a,waktu,kodetujuan,sn,harga,status);
                list.setAdapter(adapt);

            }catch(Exception e){
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ResourceType")
    void findBT() {

        try {
            // The device list is rebuilt on every call, so its positions match the bonded set as
            // read this time.
            if (btDevices != null){
                btDevices.clear(); btDevices = null;
            }
            if (btDevices == null){
                btDevices = new ArrayAdapter<BluetoothDevice>(getContext(), android.R.id.text1);
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Toast.makeText(getContext(), "No bluetooth adapter available", Toast.LENGTH_SHORT).show();
                return;
            }

            // If Bluetooth is off, this requests that it be enabled and returns; onActivityResult
            // calls findBT again when the reply is RESULT_OK.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Devices are added in iteration order, and the first one named exactly "BlueTooth
                // Printerx" stops the scan and prints straight away, skipping the picker; devices
                // after it are not added.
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
            // With no such device, the picker is opened, and the INDEX it returns is used as a
            // position in btDevices.
            Intent intent = new Intent(getActivity(), ListPairedDevicesActivity.class);
            startActivityForResult(intent, REQUEST_PAIRED_DEVICE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            findBT();
        }
        if (requestCode == REQUEST_PAIRED_DEVICE){
            if (resultCode == Activity.RESULT_OK){
                try {
                    // INDEX defaults to 0 when the reply does not carry it.
                    int index = data.getIntExtra("INDEX",  0);
                    mmDevice = btDevices.getItem(index);
                    String name = data.getStringExtra("DEVICE_NAME");
                    Log.v("Printing Device",mmDevice.getName());
                    Log.v("Printing devicename",name);
                    Toast.makeText(getActivity(), "Printing " + name, Toast.LENGTH_SHORT).show();
                    openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }}
        }
    }


    /**
     * The connection is made on the calling thread, which is the UI thread when printing is
     * started from a click.
     */
    void openBT() throws IOException {
        try {

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // The listener starts before printing so that printer replies are read as soon as the
            // socket is open.
            beginListenForData();
            CetakPrint(struk);



        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Gagal Konek ke printer, Restart Printer", Toast.LENGTH_SHORT).show();
            // On failure the socket is closed and cleared while mmDevice is kept, so the next
            // print click reconnects to the same device.
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }

        }
    }

    void CetakPrint(String msg) throws IOException {
        try {

            Toast.makeText(getActivity(), "Printing....", Toast.LENGTH_SHORT).show();
            // Trailing blank lines are added after the receipt text.
            msg += "\n\n\n";
            byte[] printformat = { 0x1B, 0x21, FONT_TYPE };
            mmOutputStream.write(printformat);
            // getBytes() uses the platform default charset.
            mmOutputStream.write(msg.getBytes());
            mmOutputStream.flush();
            // Closes the stream and socket after each job, so every print opens a fresh connection
            // through openBT.
            mmOutputStream.close();
            mmSocket.close();
            mmSocket = null;
            try{
                if (mmSocket != null) {
                    mmOutputStream.close();
                    mmSocket.close();
                    mmSocket = null;mmDevice = null;
                }
            }catch(IOException e){
                e.printStackTrace();
            }

            Toast.makeText(getActivity(), "Print sent", Toast.LENGTH_SHORT).show();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The worker polls available() and collects bytes until a newline (byte 10); it then decodes
     * the collected bytes as US-ASCII and resets the buffer position. The loop ends on interrupt,
     * on stopWorker, or on an IOException, such as one from reading a closed socket.
     */
    void beginListenForData() {
        try {
        final Handler handler = new Handler();

        // this is the ASCII code for a newline character
        final byte delimiter = 10;

        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        workerThread = new Thread(new Runnable() {
            public void run() {

                while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                    try {

                        int bytesAvailable = mmInputStream.available();

                        if (bytesAvailable > 0) {

                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);

                            for (int i = 0; i < bytesAvailable; i++) {

                                byte b = packetBytes[i];
                                if (b == delimiter) {

                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                            encodedBytes.length);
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
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
