/*
 * Checks three GlobalVariable behaviours against the server at Appconfig.API_URL.
 * addToRequestQueue stores the given tag on the request and the listener receives the reply.
 * cancelPendingRequests with that tag stops the listener from running. getImageLoader returns one
 * shared instance.
 */
package id.co.dranofen.chotapayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class GlobalVariableTest extends StandIn {

    @Test
    public void aTaggedRequestIsAnsweredACancelledOneIsNotAndImagesShareOneLoader() throws Exception {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        AtomicReference<String> answer = new AtomicReference<>();
        AtomicReference<String> cancelled = new AtomicReference<>();

        Request<String> request = MainActivity.postForm(Appconfig.API_URL + "datareseller", "device",
                new HashMap<>(), answer::set);
        app.addToRequestQueue(request, "menu");
        assertEquals("menu", request.getTag());
        waitFor(() -> answer.get() != null);
        assertEquals("CHOTA CELL", new JSONObject(answer.get()).getString("namareseller"));

        app.addToRequestQueue(MainActivity.postForm(Appconfig.API_URL + "datareseller", "device",
                new HashMap<>(), cancelled::set), "later");
        // Cancelled right after queuing. The sleep and the main-looper idle give a late delivery
        // time to arrive, so the null check below would catch one.
        app.cancelPendingRequests("later");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.get());
        assertSame(app.getImageLoader(), app.getImageLoader());
    }
}
