/*
 * Shows the home grid of nine payment screens, loads the reseller profile into the shared
 * GlobalVariable, and hosts the transaction-history fragment. It also provides postForm, the POST
 * builder that every screen uses, which attaches the device id and an Authorization header to each
 * request.
 */
package id.co.dranofen.chotapayment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by grid position, so this array and the menu list built in onCreate must keep the
     * same order and length. For example, the fourth tile (position 3) opens belipulsalama. A
     * mismatch opens the wrong screen or throws.
     */
    private final Class<?>[] screens = {BayarPLN.class, belitokenpln.class, bayarbpjs.class, belipulsalama.class,
            belipaket.class, beligopay.class, beligrab.class, beliemoney.class, Cetakstruk.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sent as uuid with the reseller request below and hashed into its Authorization header.
        String DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        List<ItemObject> menu = new ArrayList<ItemObject>();
        menu.add(new ItemObject("Tagihan PLN", R.drawable.ic_menu_pln));
        menu.add(new ItemObject("Token PLN", R.drawable.ic_menu_token));
        menu.add(new ItemObject("BPJS", R.drawable.ic_menu_bpjs));
        menu.add(new ItemObject("Pulsa", R.drawable.ic_menu_pulsa));
        menu.add(new ItemObject("Paket Data", R.drawable.ic_menu_paket));
        menu.add(new ItemObject("GoPay", R.drawable.ic_menu_gopay));
        menu.add(new ItemObject("Grab", R.drawable.ic_menu_grab));
        menu.add(new ItemObject("E-Money", R.drawable.ic_menu_emoney));
        menu.add(new ItemObject("Cetak Struk", R.drawable.ic_menu_cetak));
        GridView gridview = (GridView) findViewById(R.id.gridmenu);
        gridview.setAdapter(new CustomAdapter(this, menu));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startActivity(new Intent(MainActivity.this, screens[position]));
            }
        });

        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.addToRequestQueue(postForm(Appconfig.API_URL + "datareseller", DEVICE_ID,
                new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Any status other than "0" is treated as a refusal: its msg is toasted and no
                    // reseller field is stored.
                    if (!json.getString("status").equals("0")) {
                        Toast.makeText(MainActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The setters run in order, so if a later key is missing, the JSONException
                    // leaves the earlier fields set and the rest unchanged.
                    globalVariable.setNamareseller(json.getString("namareseller"));
                    globalVariable.setKodeawalanPLN(json.getString("kodeawalanpln"));
                    globalVariable.setIdoperatorgopay(json.getString("idoperatorgopay"));
                    globalVariable.setIdoperatorgrab(json.getString("idoperatorgrab"));
                    globalVariable.setIdoperatorEmoney(json.getString("idoperatoremoney"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
        // Added only on a first start. After recreation the fragment manager restores the existing
        // history fragment, and replacing it would discard that instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_histori, new Fragmenthistoritransaksi()).commit();
        }
    }

    /** A POST form to the payment server, signed as every screen signs it: md5(API_KEY + uuid). */
    static StringRequest postForm(String url, final String uuid, final Map<String, String> params,
                                  Response.Listener<String> listener) {
        // Failures reach only this logger and never the caller's listener, so screens get no
        // callback when the server is unreachable.
        return new StringRequest(StringRequest.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the body. It writes uuid into the caller's own
                // map, and String.valueOf turns a null id into the text null.
                params.put("uuid", String.valueOf(uuid));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Depends only on API_KEY and the device id, so every request from one device
                // carries the same value.
                headers.put("Authorization", BayarPLN.md5(Appconfig.API_KEY + uuid));
                return headers;
            }
        };
    }
}
