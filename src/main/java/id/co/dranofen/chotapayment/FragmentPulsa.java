/*
 * Loads the product list from dtproduk for the kind that jenis() returns and shows each product as
 * a row with the icon() image. A tap opens a confirmation dialog that asks for a PIN, then posts
 * the purchase. Subclasses change only those two hooks. Every request goes through kirim, which
 * wraps MainActivity.postForm with this device's id and queues it on the GlobalVariable queue. The
 * produks list links the two steps: it is rebuilt in the same order as the adapter rows, so a
 * clicked position picks the matching Produk.
 */
package id.co.dranofen.chotapayment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Airtime: the pulsa products, bought for the number typed. PembelianFragment does the same for data packages. */
public class FragmentPulsa extends Fragment {
    /**
     * Index-aligned with the rows of list. A click looks up its Produk here by position, so this
     * list must only be refilled together with the adapter.
     */
    private final ArrayList<Produk> produks = new ArrayList<Produk>();
    private EditText txttujuan;
    private ListView list;
    /**
     * The ANDROID_ID, sent as uuid and hashed into the Authorization header of every request.
     */
    private String DEVICE_ID;

    protected String jenis() {
        return "pulsa";
    }

    protected int icon() {
        return R.drawable.ic_menu_pulsa;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pembelian, container, false);
        DEVICE_ID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        txttujuan = (EditText) view.findViewById(R.id.txt_tujuan_beli);
        list = (ListView) view.findViewById(R.id.list_produk_beli);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                konfirmasi(produks.get(position));
            }
        });
        // The reply arrives later on the main thread. Until then the list has no adapter, so no
        // row can be clicked.
        kirim("dtproduk/?jenis=" + jenis(), new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                displayproduk(response);
            }
        });
        return view;
    }

    /**
     * Requires the fragment to be attached, because the queue is reached through getActivity().
     * postForm only logs Volley errors, so a failed request leaves the screen unchanged.
     */
    private void kirim(String path, Map<String, String> params, Response.Listener<String> listener) {
        ((GlobalVariable) getActivity().getApplicationContext())
                .addToRequestQueue(MainActivity.postForm(Appconfig.API_URL + path, DEVICE_ID, params, listener));
    }

    private void displayproduk(String hasil) {
        // Cleared first so that a reload does not append after the old products and shift the
        // positions.
        produks.clear();
        try {
            Gson gson = new Gson();
            JSONArray data = new JSONObject(hasil).getJSONArray("data");
            String[] web = new String[data.length()];
            Integer[] imageId = new Integer[data.length()];
            for (int i = 0; i < data.length(); i++) {
                Produk produk = gson.fromJson(data.getJSONObject(i).toString(), Produk.class);
                produks.add(produk);
                // For example, a namaproduk of s10 with a harga of 10000 gives the row text S10
                // 10000.
                web[i] = produk.getNamaProduk().toUpperCase() + " " + produk.getHarga();
                imageId[i] = icon();
            }
            list.setAdapter(new CustomListBeli(getActivity(), web, imageId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void konfirmasi(final Produk produk) {
        // The destination is captured when the product is tapped. Edits made while the dialog is
        // open are not sent.
        final String Notujuan = txttujuan.getText().toString();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.layout_dialog, null);
        final EditText userInputDialogEditText = (EditText) promptView.findViewById(R.id.txtpindialog);
        new AlertDialog.Builder(getActivity())
                .setCustomTitle(layoutInflater.inflate(R.layout.titledialog, null))
                .setMessage("\nProduk    : " + produk.getNamaProduk() + "\nNoTelp    : " + Notujuan
                        + "\nHarga      : " + produk.getHarga() + "\n\nYakin Pembelian anda sudah benar?")
                .setIcon(R.drawable.ic_info_black_48dp)
                .setView(promptView)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("kodeproduk", produk.getKodeProduk());
                        params.put("tujuan", Notujuan);
                        params.put("idtrx", String.valueOf(beligopay.ambilidtrx()));
                        // The PIN is read only when Yes is pressed, from the dialog's own field.
                        params.put("pin", userInputDialogEditText.getText().toString());
                        kirim("prosesbelipulsa", params, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Only the server's msg is shown; the list is not reloaded
                                    // after a purchase.
                                    String msg = new JSONObject(response).getString("msg");
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("No", null).show();
    }
}
