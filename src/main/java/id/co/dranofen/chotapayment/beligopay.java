/*
 * Runs a screen for buying a product of the operator that GlobalVariable.getIdoperatorgopay
 * returns. On start it posts the device id to the product list endpoint, fills a spinner from the
 * JSON reply and keeps matching Produk objects in produks. Tapping buy takes the selected row and
 * the destination number and asks for confirmation and a PIN in a dialog. On Yes, KirimTransaksi
 * posts the order and toasts the reply message. A contact button fills the destination from a
 * picked contact, and both background tasks send an Authorization value made from the API key and
 * the device id.
 */
package id.co.dranofen.chotapayment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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

public class beligopay extends AppCompatActivity {
	/**
	 * Operator id set in onCreate and used as the idoperator query parameter of the product list
	 * request; null before that.
	 */
	private String idoperator = null;
	/**
	 * Device ANDROID_ID, sent as uuid in every request and combined with the API key for the
	 * Authorization header.
	 */
	private String DEVICE_ID;
	/**
	 * Transaction id for an order; each buy tap replaces it with a new ambilidtrx value before the
	 * dialog appears.
	 */
	private String idtrx;
	/**
	 * kodeproduk and Notujuan are stored at the buy tap and read afterwards by the dialog's Yes
	 * handler.
	 */
	private String kodeproduk;
	private String Notujuan;
	/**
	 * Parsed products kept in spinner row order, so a selected position indexes this list
	 * directly.
	 */
	private ArrayList<Produk> produks;
	private String myURL;
	private EditText txtidpel;
	private Button belisekarang;
	/**
	 * Request code for the contact picker, checked again in onActivityResult.
	 */
	private static final int RESULT_PICK_CONTACT = 1001;
	/**
	 * Request code for the contacts permission prompt.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CONTAK = 120;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beligopay);
		produks = new ArrayList<Produk>();
		myURL = Appconfig.API_URL;
		GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
		idoperator = globalVariable.getIdoperatorgopay();
		// Must be set before FgrabURL, since GrabURL receives DEVICE_ID as its second parameter
		// when it is started.
		DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Starts loading products; the spinner stays empty until the reply is parsed in
		// onPostExecute.
		FgrabURL(myURL + "dtproduk/?idoperator=" + idoperator);
		idtrx = String.valueOf(ambilidtrx());
		txtidpel = (EditText) findViewById(R.id.txt_tujuan_gopay);
		// When the destination field loses focus the soft keyboard is hidden; the buy button
		// triggers this by moving focus away.
		txtidpel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// code to execute when EditText loses focus
					hideKeyboard(v);
				}
			}
		});

		belisekarang = (Button) findViewById(R.id.btnbeligopay);
		belisekarang.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Requesting focus here takes it off the destination field, so its focus listener
				// hides the keyboard.
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dummy_id);
				linearLayout.requestFocus();
				Spinner spinner = (Spinner) findViewById(R.id.spinner_gopay);
				// A negative position means the spinner has no rows, as before products arrive,
				// and produks.get would then throw.
				if (spinner.getSelectedItemPosition() < 0) {
					return; // no products loaded to buy from
				}
				idtrx = String.valueOf(ambilidtrx()); // each purchase has its own id
				// Works because displayproduk adds each Produk at the same index as its spinner
				// label.
				Produk produk = produks.get(spinner.getSelectedItemPosition());
				kodeproduk = produk.getKodeProduk();
				Notujuan = txtidpel.getText().toString();
				LayoutInflater layoutInflater = LayoutInflater.from(beligopay.this);
				View promptView = layoutInflater.inflate(R.layout.layout_dialog, null);
				// PIN input inside the dialog layout, final so the Yes handler can read it later.
				final EditText userInputDialogEditText = (EditText) promptView
						.findViewById(R.id.txtpindialog);
				// create custom title
				AlertDialog.Builder alert = new AlertDialog.Builder(beligopay.this);
				View customtitle = layoutInflater.inflate(R.layout.titledialog, null);
				alert.setCustomTitle(customtitle);
				// Confirmation message built from the product's name, the destination number and
				// the price.
				String pesankonfirmasi = "\n";
				pesankonfirmasi = pesankonfirmasi + "Produk    : " + produk.getNamaProduk() + "\n";
				pesankonfirmasi = pesankonfirmasi + "NoTelp    : " + Notujuan + "\n";
				pesankonfirmasi = pesankonfirmasi + "Harga      : " + produk.getHarga() + "\n\n";
				pesankonfirmasi = pesankonfirmasi + "Yakin Pembelian anda sudah benar?";
				alert.setTitle("Konfirmasi")
						.setMessage(pesankonfirmasi)
						.setIcon(R.drawable.ic_info_black_48dp)
						.setView(promptView)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The PIN is read when Yes is pressed; for example a
										// destination "0812 34" goes out as tujuan=0812%2034.
										String pin = userInputDialogEditText.getText().toString();
										// user input is encoded so it cannot add form parameters
										String kirimdata = "uuid=" + DEVICE_ID + "&kodeproduk=" + kodeproduk + "&tujuan=" + Uri.encode(Notujuan) + "&idtrx=" + idtrx + "&pin=" + Uri.encode(pin);

										// Base URL, form body and device id are handed over as
										// params 0, 1 and 2.
										new KirimTransaksi().execute(Appconfig.API_URL, kirimdata, DEVICE_ID);
									}
								})
						.setNegativeButton("No", null).show();
			}
		});

		// Launches the contact picker if READ_CONTACTS is granted; if not, this tap asks for the
		// permission and picks nothing.
		Button cmdkontak_gopay = (Button) findViewById(R.id.cmdkontak_gopay);
		cmdkontak_gopay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//check if permission is granted
				if (ContextCompat.checkSelfPermission(beligopay.this,
						Manifest.permission.READ_CONTACTS)
						!= PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(beligopay.this,
							new String[]{Manifest.permission.READ_CONTACTS},
							MY_PERMISSIONS_REQUEST_CONTAK);

				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, RESULT_PICK_CONTACT);
				}
			}
		});
	}

	/**
	 * Gives a random id between 100 and 100000 inclusive: nextInt(99901) returns 0 to 99900, then
	 * 100 is added, so 0 gives 100 and 99900 gives 100000.
	 */
	public static final Integer ambilidtrx() {
		Random rand = new Random();
		int min = 100;
		int max = 100000;
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Starts GrabURL with the given URL and the current DEVICE_ID.
	 */
	public void FgrabURL(String url) {
		new GrabURL().execute(url, DEVICE_ID);
	}

	/**
	 * Expects {"data":[{"namaproduk":...,"harga":...}]}; every element adds an uppercased "NAME
	 * PRICE" spinner label and a Gson-parsed Produk at the same index. A JSONException is printed
	 * and the spinner keeps its previous adapter.
	 */
	private void displayproduk(String str) {
		produks.clear();
		String data[];
		Produk produk;
		Gson gson = new Gson();
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONArray dataproduk = jsonObject.getJSONArray("data");
			data = new String[dataproduk.length()];
			for (int i = 0; i < dataproduk.length(); i++) {
				data[i] = dataproduk.getJSONObject(i).getString("namaproduk").toUpperCase() + " " + dataproduk.getJSONObject(i).getString("harga").toUpperCase();
				produk = gson.fromJson(dataproduk.getJSONObject(i).toString(), Produk.class);
				produks.add(produk);
			}
			Spinner pricesSp = (Spinner)findViewById(R.id.spinner_gopay);
			ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item ,data);
			adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pricesSp.setAdapter(adp1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the soft keyboard for the window that contains the given view.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Sends an order in the background while a progress dialog shows, then toasts the msg field of
	 * the server's reply.
	 */
	private class KirimTransaksi extends AsyncTask<String, Void, String> {
		private String hasil;
		private String FNotujuan, Fpin, Fkodeproduk;
		private ProgressDialog pdia;
		@Override
		protected String doInBackground(String... params) {
			String data = params[1];
			String secretKey = Appconfig.API_KEY;
			String uuid = params[2];
			// Header value is BayarPLN.md5 of the API key followed by the device id, matching
			// GrabURL.
			String hexString = BayarPLN.md5(secretKey + uuid);
			try {

				URL url = new URL(params[0] + "prosesbelipulsa");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Authorization", hexString);
				// setDoOutput enables the request body; writeBytes writes the low eight bits of
				// each char as one byte.
				connection.setDoOutput(true);
				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				dataOutputStream.writeBytes(data);
				dataOutputStream.flush();
				dataOutputStream.close();

				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String output;
				// Each line read gets a newline appended, so the collected reply always ends with
				// one.
				while ((output = br.readLine()) != null) {
					sb.append(output + "\n");
				}
				br.close();
				hasil = sb.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return hasil;
		}

		/**
		 * Runs on the main thread before doInBackground and shows the dialog that onPostExecute
		 * dismisses.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			pdia = new ProgressDialog(beligopay.this);
			pdia.setMessage("Mohon ditunggu...");
			pdia.show();
		}

		/**
		 * Reads a msg string from the JSON reply; when the reply is not such an object the error
		 * is only logged and no toast appears.
		 */
		protected void onPostExecute(String hasil) {
			pdia.dismiss();
			if (hasil == null) { // the request failed
				Toast.makeText(beligopay.this, "Error connecting to Server", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(hasil);
				String msg = jsonObject.getString("msg");
				Toast.makeText(beligopay.this, msg, Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the product list by posting uuid=<device id> to params[0] and passing the reply body
	 * to displayproduk.
	 */
	private class GrabURL extends AsyncTask<String, Void, String> {

		private static final int REGISTRATION_TIMEOUT = 3000;
		private static final int WAIT_TIMEOUT = 30000;
		private String content = null;
		/**
		 * True after an exception, letting onPostExecute tell the fixed error text from a real
		 * reply.
		 */
		private boolean error = false;

		@Override
		protected String doInBackground(String... params) {
			String data = "uuid=" + params[1];
			String secretKey = Appconfig.API_KEY;
			String uuid = params[1];
			String hexString = BayarPLN.md5(secretKey + uuid);
			try {

				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Authorization", hexString);
				connection.setDoOutput(true);
				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				dataOutputStream.writeBytes(data);
				dataOutputStream.flush();
				dataOutputStream.close();

				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output + "\n");
				}
				br.close();

				content = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				content = "Error connecting to Server";
			}
			return content;
		}

		protected void onPreExecute() {
		}

		/**
		 * Shows the connection error near the top of the screen when the task is cancelled.
		 */
		protected void onCancelled() {
			Toast toast = Toast.makeText(beligopay.this,
					"Error connecting to Server", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 25, 400);
			toast.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// On error the result is the message text shown as a toast; otherwise it is the raw
			// reply that displayproduk parses.
			if (error) {
				Toast toast = Toast.makeText(beligopay.this, result,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 25, 400);
				toast.show();
			} else {
				displayproduk(result);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		// Any result other than RESULT_OK logs an error and leaves the field as it was.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RESULT_PICK_CONTACT) {
				Uri contactData = data.getData();
				ContentResolver cr = getContentResolver();
				// Queries the picked contact's row for its _ID and HAS_PHONE_NUMBER.
				Cursor cursor = cr.query(contactData, null, null, null,
						null);
				if (cursor.moveToFirst()) {
					String id = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					// HAS_PHONE_NUMBER comes back as text and is compared as an integer; 1 means
					// the contact has a number.
					if (Integer
							.valueOf(cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
						// Fetches all phone rows whose CONTACT_ID is the picked id.
						Cursor pCur = cr
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + id, null, null);
						// Every row overwrites the field, so with several numbers the last one
						// read remains.
						while (pCur.moveToNext()) {
							String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract
									.CommonDataKinds.Phone.NUMBER));
							// Turns "+62812-3456-789" into "0812-3456-789" and then into
							// "08123456789".
							phoneNo = phoneNo.replace("+62", "0");
							phoneNo = phoneNo.replace("-", "");
							txtidpel.setText(phoneNo);
						}
						pCur.close();
					}
				}
				cursor.close();
			}
		} else {
			Log.e("MainActivity", "Failed to pick contact");
		}
	}

}
