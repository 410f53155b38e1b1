/*
 * Gson fills these fields by name from each product's JSON object, so the field names must match
 * the server's keys.
 */
package id.co.dranofen.chotapayment;

public class Produk {
    private String kodeproduk;
    private String namaproduk;
    private String harga;

    public String getKodeProduk() {
        return kodeproduk;
    }

    public String getNamaProduk() {
        return namaproduk;
    }

    public String getHarga() {
        return harga;
    }
}
