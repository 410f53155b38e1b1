/*
 * Shows the belipulsalama layout with the enter and leave animations, then puts a new
 * FragmentPulsa into the viewid container.
 */
package id.co.dranofen.chotapayment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class belipulsalama extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belipulsalama);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes any fragment already in the container.
        ft.replace(R.id.viewid, new FragmentPulsa());
        ft.commit();

    }
}
