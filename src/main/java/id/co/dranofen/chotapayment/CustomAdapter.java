/*
 * Supplies list rows showing an icon and a name for each ItemObject in the list the caller passes
 * in. Each row keeps a ViewHolder in its tag, so a recycled row only gets its image and text
 * updated.
 */
package id.co.dranofen.chotapayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomAdapter extends BaseAdapter {

    private Context context;
    private List<ItemObject> listStorage;
    private LayoutInflater layoutinflater;

    public CustomAdapter(Context context, List<ItemObject> listStorage) {
        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listStorage = listStorage;
    }

    @Override
    public int getCount() {
        return listStorage.size();
    }

    /**
     * Returns the position itself, not the ItemObject; a caller that needs the object must index
     * the list.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder listViewHolder;
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the tag.
        if(convertView == null){
            listViewHolder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.listproduk, parent, false);
            listViewHolder.icon = (ImageView)convertView.findViewById(R.id.screen_shot);
            listViewHolder.name = (TextView)convertView.findViewById(R.id.music_name);

            convertView.setTag(listViewHolder);
        }else{
            listViewHolder = (ViewHolder)convertView.getTag();
        }

        // getIcon is used as a drawable resource ID.
        listViewHolder.icon.setImageResource(listStorage.get(position).getIcon());
        listViewHolder.name.setText(listStorage.get(position).getName());

        return convertView;
    }

    static class ViewHolder{
        TextView name;
        ImageView icon;
    }
}
