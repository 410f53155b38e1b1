/*
 * Feeds token nominal strings to a list, one row per array element, using the position itself as
 * the item id.
 */
package id.co.dranofen.chotapayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Adapternominaltoken extends BaseAdapter {
    private final Context context;
    private final String[] nominal;

    public Adapternominaltoken(Context context, String[] nominal) {
        this.context = context;
        this.nominal = nominal;
    }

    @Override
    public int getCount() {
        return nominal.length;
    }

    @Override
    public Object getItem(int position) {
        return nominal[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in. The text is set every time,
        // because a reused row still shows its previous value.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.itemnominaltoken, parent, false);
        }
        TextView txt = (TextView) convertView.findViewById(R.id.txtkodeproduktoken);
        txt.setText(nominal[position]);
        return convertView;
    }
}
