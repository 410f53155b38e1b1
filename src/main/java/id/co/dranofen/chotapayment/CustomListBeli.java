/*
 * Adapter that shows one row per string in web, paired with the image resource at the same index
 * in imageId; imageId needs at least as many entries as web.
 */
package id.co.dranofen.chotapayment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomListBeli extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] web;
    private final Integer[] imageId;
    public CustomListBeli(Activity context, String[] web, Integer[] imageId) {
        super(context, R.layout.listpembelian, web);
        this.context = context;
        this.web = web;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Every call inflates a fresh listpembelian_table row and ignores the recycled view, so
        // the rows shown use this layout rather than the one given to super.
        View rowView= inflater.inflate(R.layout.listpembelian_table, null, true);
        ((TextView) rowView.findViewById(R.id.txt)).setText(web[position]);
        ((ImageView) rowView.findViewById(R.id.img)).setImageResource(imageId[position]);

        return rowView;
    }
}
