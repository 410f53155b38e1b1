/*
 * Lists the bonded Bluetooth devices by name, one line each, and finishes with RESULT_OK when one
 * is tapped. The returned INDEX is a position in this list. Callers map it back through their own
 * device list, which only works while both iterate getBondedDevices in the same order.
 */
package id.co.dranofen.chotapayment.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import id.co.dranofen.chotapayment.R;

/** Lists the paired printers; the one tapped goes back to the caller as INDEX and DEVICE_NAME. */
public class ListPairedDevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_paired_devices);
        final ArrayList<String> names = new ArrayList<String>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without Bluetooth the list stays empty and nothing can be picked.
        if (bluetoothAdapter != null) {
            // same order as the callers fill their btDevices
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                names.add(device.getName());
            }
        }
        ListView list = (ListView) findViewById(R.id.listpaireddevices);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("INDEX", position);
                result.putExtra("DEVICE_NAME", names.get(position));
                setResult(RESULT_OK, result);
                // Leaving with Back sets no result, so the caller receives RESULT_CANCELED and no
                // extras.
                finish();
            }
        });
    }
}
