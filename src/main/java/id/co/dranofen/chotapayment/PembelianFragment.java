/*
 * Overriding the two hooks changes only the dtproduk query kind and the icon shown on each row.
 */
package id.co.dranofen.chotapayment;

/** Data packages: the screen of FragmentPulsa over the paket products. */
public class PembelianFragment extends FragmentPulsa {

    @Override
    protected String jenis() {
        return "paket";
    }

    @Override
    protected int icon() {
        return R.drawable.ic_menu_paket;
    }
}
