/*
 * Renders one transaction-history row from five parallel string arrays, all read at the same
 * position. The row count comes from kodetujuan, which is passed to the ArrayAdapter superclass,
 * so every other array must be at least that long or getView throws for the last rows.
 */
package id.co.dranofen.chotapayment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapterhistoritransaksi extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] waktu, kodetujuan, sn, harga, status;

    public Adapterhistoritransaksi(Activity context, String[] waktu, String[] kodetujuan, String[] sn,
                                   String[] harga, String[] status) {
        super(context, R.layout.listhistoritransaksi, kodetujuan);
        this.context = context;
        this.waktu = waktu;
        this.kodetujuan = kodetujuan;
        this.sn = sn;
        this.harga = harga;
        this.status = status;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on each call. The serial number and price get fixed prefixes, so a
        // harga of 5000 shows as Rp 5000.
        View rowView = context.getLayoutInflater().inflate(R.layout.listhistoritransaksi, parent, false);
        ((TextView) rowView.findViewById(R.id.txtwaktu)).setText(waktu[position]);
        ((TextView) rowView.findViewById(R.id.txtkodetujuan)).setText(kodetujuan[position]);
        ((TextView) rowView.findViewById(R.id.txtsn)).setText("SN: " + sn[position]);
        ((TextView) rowView.findViewById(R.id.txtharga)).setText("Rp " + harga[position]);
        ((TextView) rowView.findViewById(R.id.txtstatus)).setText(status[position]);
        return rowView;
    }
}
