/*
 * Application subclass holding app-wide session values in memory: reseller identity, balance,
 * operator ids, contact details, device id and login or location flags. It also holds one lazily
 * created Volley request queue and image loader. onCreate stores the instance in a static field,
 * so getInstance returns it only after the application has been created.
 */
package id.co.dranofen.chotapayment;

import android.app.Application;
import android.location.Location;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class GlobalVariable extends Application {
    private ImageLoader imageLoader;
    private RequestQueue queue;
    private String URLServer;
    private String Namareseller;
    private String Fsaldo,KodeawalanPLN,IdopeatorPPOBPDAM,IdopeatorPPOBTV,IdopeatorPPOBHPPASCA,IdoperatorPPOBFinance;
    private String kontak_telp,kontak_website,kontak_alamat,DEVICE_ID,koordinate;
    /**
     * These are boxed Booleans, so they are null until set, and unboxing getSudahlogin() or
     * getSudahambillokasi() into a boolean before that throws NullPointerException;
     * sudahloadfragment is primitive and starts false.
     */
    private Boolean sudahlogin,sudahambillokasi;
    private boolean sudahloadfragment;
    private String Idreseller,email,hp;
    private Location lokasi;
    private String idoperatorgopay,idoperatorgrab,idoperatorEmoney;

    public String getIdoperatorgopay() {
        return idoperatorgopay;
    }
    public void setIdoperatorgopay(String idopgopay) {
        idoperatorgopay = idopgopay;
    }
    public String getIdoperatorgrab() {
        return idoperatorgrab;
    }
    public void setIdoperatorgrab(String idopgrab) {
        idoperatorgrab = idopgrab;
    }
    public String getIdoperatorEmoney() {
        return idoperatorEmoney;
    }
    public void setIdoperatorEmoney(String idopemoney) {
        idoperatorEmoney = idopemoney;
    }

    /**
     * Publishes this instance for getInstance; before this runs, getInstance returns null.
     */
    public void onCreate() {
        super.onCreate();
        globalVariable = this;
    }
    public static final String TAG = "GlobalVariable";
    private static GlobalVariable globalVariable;

    public static synchronized GlobalVariable getInstance() {
        return globalVariable;
    }

    /**
     * Creates the queue on first use with the application context, so it is not tied to any
     * activity; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }

        return queue;
    }


    /**
     * Calls getRequestQueue first because the ImageLoader is built from the queue field directly,
     * which would still be null otherwise; the loader caches through BitmapCache.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.queue, new
                    BitmapCache());
        }
        return this.imageLoader;
    }

    /**
     * A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels these along
     * with requests added by the one-argument overload.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued, because the queue is created only on first use.
     */
    public void cancelPendingRequests(Object tag) {
        if (queue != null) {
            queue.cancelAll(tag);
        }
    }
    public String getURLServer() {
        return URLServer;
    }

    public void setURLServer(String urlx) {
        URLServer = urlx;
    }


    /**
     * The reseller name is read by the transaction-history receipt as its first line.
     */
    public String getNamareseller() {return Namareseller;}
    public void setNamareseller(String namareseller) {this.Namareseller = namareseller;}
    public String getFsaldo(){return Fsaldo;}
    public void setFsaldo(String fsaldo){this.Fsaldo=fsaldo;}
    public String getKodeawalanPLN(){return this.KodeawalanPLN;}
    public void setKodeawalanPLN(String kodepln){this.KodeawalanPLN=kodepln;}
    public String getIdopeatorPPOBPDAM() {
        return IdopeatorPPOBPDAM;
    }
    public void setIdopeatorPPOBPDAM(String idopeatorPPOBPDAM) {
        this.IdopeatorPPOBPDAM = idopeatorPPOBPDAM;
    }
    public String getIdopeatorPPOBTV() {
        return IdopeatorPPOBTV;
    }
    public void setIdopeatorPPOBTV(String idopeatorPPOBTV) {
        this.IdopeatorPPOBTV = idopeatorPPOBTV;
    }
    public String getIdopeatorPPOBHPPASCA() {
        return IdopeatorPPOBHPPASCA;
    }
    public void setIdopeatorPPOBHPPASCA(String idopeatorPPOBHPPASCA) {
        this.IdopeatorPPOBHPPASCA = idopeatorPPOBHPPASCA;
    }
    public String getIdoperatorPPOBFinance() {
        return IdoperatorPPOBFinance;
    }
    public void setIdoperatorPPOBFinance(String idoperatorPPOBFinance) {
        this.IdoperatorPPOBFinance = idoperatorPPOBFinance;
    }
    public String getKontak_alamat() {
        return kontak_alamat;
    }
    public void setKontak_alamat(String kontak_alamat) {
        this.kontak_alamat = kontak_alamat;
    }
    public String getKontak_website() {
        return kontak_website;
    }

    public void setKontak_website(String kontak_website) {
        this.kontak_website = kontak_website;
    }

    public String getKontak_telp() {
        return kontak_telp;
    }

    public void setKontak_telp(String kontak_telp) {
        this.kontak_telp = kontak_telp;
    }

    public Boolean getSudahlogin() {
        return sudahlogin;
    }
    public void setSudahlogin(Boolean sudahlogin) {
        this.sudahlogin = sudahlogin;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }
    public void setDEVICE_ID(String DEVICEID) {
        this.DEVICE_ID = DEVICEID;
    }

    public String getKoordinate() {
        return koordinate;
    }

    public void setKoordinate(String koordinate) {
        this.koordinate = koordinate;
    }
    public Boolean getSudahambillokasi() {
        return sudahambillokasi;
    }
    public void setSudahambillokasi(Boolean sudahambillokasi) {
        this.sudahambillokasi = sudahambillokasi;
    }

    public boolean isSudahloadfragment() {
        return sudahloadfragment;
    }

    public void setSudahloadfragment(boolean sudahloadfragment) {
        this.sudahloadfragment = sudahloadfragment;
    }

    public String getIdreseller() {
        return Idreseller;
    }

    public void setIdreseller(String idreseller) {
        this.Idreseller = idreseller;
    }

    public Location getLokasi() {
        return lokasi;
    }
    public void setLokasi(Location lokasi) {
        this.lokasi = lokasi;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getHp() {
        return hp;
    }
    public void setHp(String hp) {
        this.hp = hp;
    }
}
