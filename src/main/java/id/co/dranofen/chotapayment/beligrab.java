/*
 * Loads the products for one operator from the server, shows them in a spinner, and posts a
 * purchase for the chosen product and target number after a confirmation dialog that asks for a
 * PIN. onCreate starts GrabURL, whose result reaches displayproduk on the UI thread; displayproduk
 * fills produks and the spinner labels in the same order, so a spinner position indexes produks.
 * The buy button builds the form body and hands it to KirimTransaksi, which posts it and toasts
 * the server's "msg". Both tasks send an Authorization header built from Appconfig.API_KEY and the
 * device id, so DEVICE_ID is read before the first request starts.
 */
package id.co.dranofen.chotapayment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class beligrab extends AppCompatActivity {

    /**
     * Base API URL from Appconfig.API_URL; the product list is fetched from this plus
     * "dtproduk/?idoperator=" and the operator id.
     */
    private String myURL;
    /**
     * Holds one Produk per spinner label, in the same order, and is cleared on each reload so
     * entries are not appended twice.
     */
    private ArrayList<Produk> produks;
    private EditText txtidpel;
    private Button belisekarang;
    private String Notujuan;
    /**
     * ANDROID_ID of the device; it is sent as the uuid form field and is also the input to the
     * Authorization signature.
     */
    private String DEVICE_ID;
    /**
     * Request code passed to requestPermissions when contacts permission is missing.
     */
    private static final int MY_PERMISSIONS_REQUEST_CONTAK = 120;
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int RESULT_PICK_CONTACT = 1001;
    private String kodeproduk;
    /**
     * Read from the application object and appended to the product-list query without encoding.
     */
    private String idoperator=null;
    /**
     * Replaced on every buy click, so each confirmation dialog posts the id generated for that
     * click.
     */
    private String idtrx;

    /**
     * nextInt(99901) yields 0 to 99900, and adding 100 shifts that to 100 to 100000 inclusive,
     * e.g. 0 gives 100 and 99900 gives 100000.
     */
    public static final Integer ambilidtrx() {
        return new Random().nextInt(99901) + 100;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beligrab);
        produks = new ArrayList<Produk>();
        myURL=Appconfig.API_URL;
        // The cast needs the application class to be GlobalVariable; any other class throws
        // ClassCastException here.
        idoperator=((GlobalVariable) this.getApplicationContext()).getIdoperatorgrab();
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The request runs in the background, so the spinner stays empty until GrabURL finishes.
        FgrabURL(myURL +"dtproduk/?idoperator="+idoperator);
        idtrx=String.valueOf(ambilidtrx());
        txtidpel=(EditText) findViewById(R.id.txt_tujuan_grab);
        txtidpel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Hides the keyboard when the field loses focus; the buy button triggers this by
                // moving focus away.
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        belisekarang=(Button)findViewById(R.id.btnbeligrab);
        belisekarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dummy_id_grab);
                // Moving focus to the dummy layout takes it from txtidpel, which fires the
                // listener above and hides the keyboard.
                linearLayout.requestFocus();
                Spinner spinner=(Spinner)findViewById(R.id.spinner_grab);
                // An empty or unset adapter gives position -1, and the guard keeps produks.get
                // from being called with it.
                if (spinner.getSelectedItemPosition() < 0) {
                    return; // no products loaded to buy from
                }
                idtrx=String.valueOf(ambilidtrx()); // each purchase has its own id
                // Valid only because displayproduk adds Produk objects in the same order as the
                // spinner labels.
                Produk produk=produks.get(spinner.getSelectedItemPosition());
                kodeproduk=produk.getKodeProduk();
                Notujuan=txtidpel.getText().toString();

                LayoutInflater li = LayoutInflater.from(beligrab.this);
                View promptsView = li.inflate(R.layout.layout_dialog, null);

                // Declared final so the positive-button listener can read the PIN typed into the
                // inflated dialog layout.
                final EditText userInputDialogEditText = (EditText) promptsView.findViewById(R.id.txtpindialog);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(beligrab.this);
                LayoutInflater inflater = LayoutInflater.from(beligrab.this);
                View title = inflater.inflate(R.layout.titledialog, null);
                alertDialogBuilder.setCustomTitle(title);
                String brand="Produk    : "+produk.getNamaProduk()+"\n";
                String notujuan="NoTelp    : "+Notujuan+"\n";
                String price="Harga      : "+produk.getHarga()+"\n\n";

                alertDialogBuilder
                        .setTitle("Konfirmasi")
                        .setMessage("\n" + brand + notujuan + price + "Yakin Pembelian anda sudah benar?")
                        .setIcon(R.drawable.ic_info_black_48dp)
                        .setView(promptsView)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The PIN is read when Yes is pressed, not when the dialog opens.
                                String pin =userInputDialogEditText.getText().toString();
                                // user input is encoded so it cannot add form parameters
                                String kirimdata = "uuid=" + DEVICE_ID + "&kodeproduk=" + kodeproduk + "&tujuan=" +
                                        Uri.encode(Notujuan) + "&idtrx=" + idtrx + "&pin=" + Uri.encode(pin);

                                // Arguments are base URL, form body and device id; KirimTransaksi
                                // appends "prosesbelipulsa" to the first and signs with the third.
                                new KirimTransaksi().execute(Appconfig.API_URL, kirimdata, DEVICE_ID);
                            }
                        })
                        .setNegativeButton("No", null).show();
            }
        });

        Button kontakgrab = (Button) findViewById(R.id.cmdkontak_grab);
        kontakgrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing this click only requests it; the picker opens on a
                // later click once it is granted.
                if (ContextCompat.checkSelfPermission(beligrab.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED  )
                {
                    ActivityCompat.requestPermissions(beligrab.this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTAK);

                }
                else
                {
                    // The chosen contact comes back through onActivityResult under
                    // RESULT_PICK_CONTACT.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, RESULT_PICK_CONTACT);
                }
            }

        });

    }

    public void FgrabURL(String url) {

        // GrabURL reads the URL from position 0 and the uuid from position 1.
        new GrabURL().execute(url,DEVICE_ID);

    }

    /**
     * Expects a JSON object whose "data" array holds items with "namaproduk" and "harga"; an item
     * {"namaproduk":"abc","harga":"5000"} gives the label "ABC 5000" and a Produk parsed by Gson.
     * On a JSONException the stack trace is printed and the spinner adapter is not replaced.
     */
    private void displayproduk(String hasil) {
        this.produks.clear();
        String[] data=null;
        try {
            Gson gson = new Gson();
            JSONObject json = new JSONObject(hasil);
            JSONArray dataproduk = json.getJSONArray("data");
            data = new String[dataproduk.length()];
            for (int i = 0; i < dataproduk.length(); i++) {

                data[i] = dataproduk.getJSONObject(i).getString("namaproduk").toUpperCase()+" "+
                            dataproduk.getJSONObject(i).getString("harga").toUpperCase();
                Produk prod= gson.fromJson(dataproduk.getJSONObject(i).toString(), Produk.class);
                this.produks.add(prod);
            }

            Spinner spinner=(Spinner) findViewById(R.id.spinner_grab);
            // The label array is sized to the JSON array, so it has one label per entry added to
            // produks.
            ArrayAdapter adp=new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,data);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adp);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A non-OK result, such as backing out of the picker, only writes a log line.
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case RESULT_PICK_CONTACT:
                    Uri contactData = data.getData();
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    // Only the first row is read; its _ID is used to look up the phone numbers of
                    // that contact.
                    if (c.moveToFirst()) {
                        String id =c.getString(c.getColumnIndex( ContactsContract.Contacts._ID ));
                        String hasPhone =c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ));
                        // HAS_PHONE_NUMBER is read as a string and parsed, so "1" means the
                        // contact has at least one number.
                        if ( Integer.valueOf(hasPhone) == 1)
                        {
                            Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ id, null, null );
                            // Each number overwrites the field, so with several numbers the last
                            // one returned is shown.
                            while (phones.moveToNext())
                            {
                                String number=phones.getString(phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ));
                                // "+6281-2" becomes "081-2" and then "0812"; spaces are kept.
                                number=number.replace("+62","0");
                                number=number.replace("-","");
                                txtidpel.setText(number);
                            }
                            phones.close();
                        }
                    }
                    c.close();
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * Posts "uuid=<device id>" to the given URL and returns the whole response body, or a fixed
     * error text with the error flag set if anything throws.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        private static final int  REGISTRATION_TIMEOUT = 3 * 1000;
        private static final int  WAIT_TIMEOUT = 30 * 1000;
        private String content = null;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the UI thread.
         */
        private boolean error = false;

        protected String doInBackground(String... urls) {
            String uuid=urls[1];
            String parameterx="uuid="+uuid;
            // Built the same way as in KirimTransaksi: BayarPLN.md5 applied to the API key
            // followed by the uuid.
            String signx=BayarPLN.md5(Appconfig.API_KEY+uuid);
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", signx);
                // Needed before getOutputStream so the connection will send a request body.
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(parameterx);
                wr.flush();
                wr.close();
                // HttpURLConnection throws here for an HTTP error status, which ends in the catch
                // block with error set.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a newline appended, so the returned body always ends with
                    // one when it is not empty.
                    sb.append(line + "\n");
                }

                reader.close();

                content=sb.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                error = true;
                content = "Error connecting to Server";
            }
            return content;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, and shows the same text as
            // a connection failure.
            Toast toast=Toast.makeText(beligrab.this,"Error connecting to Server",Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP,25,400);
            toast.show();
        }

        @Override
        protected void onPostExecute(String res) {
            // On failure res holds the fixed error text from doInBackground, so that is what the
            // toast shows.
            if (error) {
                Toast toast=Toast.makeText(beligrab.this,res,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP,25,400);
                toast.show();
            }
            else {
                displayproduk(res);
            }
        }
    }

    /**
     * Shows a progress dialog, posts the prepared form body to the base URL plus
     * "prosesbelipulsa", then dismisses the dialog and toasts the "msg" field of the JSON reply.
     */
    private class KirimTransaksi extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;  //progress dialog shown while the transaction is processing
        /**
         * Stays null when the request throws, which onPostExecute treats as a connection failure.
         */
        private String hasil;   //string variable to save message result
        private String FNotujuan,Fkodeproduk,Fpin;

        protected String doInBackground(String... urls) {
            String parameterx=urls[1];
            // urls[2] is the device id, giving the same signature as GrabURL.
            String signx=BayarPLN.md5(Appconfig.API_KEY+urls[2]);
            try {
                URL url = new URL(urls[0]+"prosesbelipulsa");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", signx);
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(parameterx);
                wr.flush();
                wr.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                reader.close();

                hasil=sb.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return hasil;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Created on the UI thread before the background work starts, so it can be dismissed
            // in onPostExecute.
            pdia=new ProgressDialog(beligrab.this);
            pdia.setMessage("Mohon ditunggu...");
            pdia.show();

        }

        @Override
        protected void onPostExecute(String result){
            //hide the dialog
            pdia.dismiss();
            if (result == null) { // the request failed
                Toast.makeText(beligrab.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
                return;
            }
            // This local hides the field of the same name, which is left unchanged.
            String hasil;
            try {
                JSONObject json = new JSONObject(result);
                // A reply without "msg" throws here and only prints a stack trace, with no toast.
                hasil = json.getString("msg");
                Toast toast=Toast.makeText(beligrab.this, hasil, Toast.LENGTH_LONG);
                toast.show();

            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
