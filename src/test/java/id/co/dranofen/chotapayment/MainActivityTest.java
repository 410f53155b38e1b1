package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends StandIn {

    /**
     * The empty body matters: the base class would otherwise preset "CHOTA CELL", and the wait
     * below would pass without MainActivity ever asking the server.
     */
    @Override
    void setReseller(GlobalVariable app) {
        // as at launch: nothing set until MainActivity loads datareseller
    }

    @Test
    public void startLoadsResellerShowsMenuAndHistoryAndOpensEachScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        waitFor(() -> "CHOTA CELL".equals(app.getNamareseller()));
        assertEquals("PLNT", app.getKodeawalanPLN());
        assertEquals("11", app.getIdoperatorgopay());
        assertEquals("12", app.getIdoperatorgrab());
        assertEquals("13", app.getIdoperatorEmoney());

        ListView history = activity.findViewById(R.id.listhistoritransaksi);
        waitFor(() -> history.getAdapter() != null);

        GridView menu = activity.findViewById(R.id.gridmenu);
        // what the home screen shows (the README's way to start the app)
        System.out.println("Home of " + app.getNamareseller() + ", menu:");
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            android.view.View item = menu.getAdapter().getView(i, null, menu);
            System.out.println("  " + ((android.widget.TextView) item.findViewById(R.id.music_name)).getText());
        }
        System.out.println("Transaction history: " + history.getAdapter().getCount() + " rows");
        Class<?>[] screens = {BayarPLN.class, belitokenpln.class, bayarbpjs.class, belipulsalama.class,
                belipaket.class, beligopay.class, beligrab.class, beliemoney.class, Cetakstruk.class};
        // Equal counts tie the table to the menu, so a cell added or removed fails here rather
        // than shifting which screen each click is checked against.
        assertEquals(screens.length, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
