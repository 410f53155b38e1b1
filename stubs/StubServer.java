// Stand-in for the two servers the app talks to, which can't be had here: the payment server
// (Appconfig.API_URL: datareseller, dtproduk, prosesbelipulsa, ppob, prosesbelitoken, cetakstruk,
// historitrx) and the receipt host (/strukapp.php, reached through the JVM's proxy setting).
// It keeps its customers, bills, products, PIN and balance in stubs/data.txt and what is paid or
// bought in memory while it runs. Start: java stubs/StubServer.java [port] [data file]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every request is answered with HTTP 200 and a JSON body whose status is "0" on success and "1"
 * on refusal; query and body parameters are merged, with body values winning. The Authorization
 * header must equal the MD5 of the reseller field plus the uuid parameter. Balance, paid bills,
 * token receipts and history stay in memory, so they reset whenever start is called again.
 */
public class StubServer {
    private static final DateTimeFormatter TANGGAL = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter WAKTU = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private final SecureRandom random = new SecureRandom();
    private String[] reseller;
    private long saldo;
    private final Map<String, String[]> pelanggan = new HashMap<>();   // kode|id -> record
    private final List<String[]> produk = new ArrayList<>();
    private final Map<String, String[]> lunas = new HashMap<>();       // kode|id -> {tanggal, msg}
    private final Map<String, String> tokenTerakhir = new HashMap<>(); // meter -> cetakstruk msg
    private final List<String[]> transaksi = new ArrayList<>();        // newest first: waktu, sn, harga, tujuan, kode, status

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data.txt");
        start(port, data);
        System.out.println("stand-in listening on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        StubServer stub = new StubServer();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            if (f[0].equals("reseller")) stub.reseller = f;
            else if (f[0].equals("produk")) stub.produk.add(f);
            else stub.pelanggan.put(f[0] + "|" + f[1], f);
        }
        stub.saldo = Long.parseLong(stub.reseller[4]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String reply;
        synchronized (this) {
            reply = answer(path, form, ex.getRequestHeaders().getFirst("Authorization"));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> f, String authorization) {
        if (!md5(reseller[2] + f.get("uuid")).equals(authorization)) return gagal("Authorization salah");
        switch (path) {
            case "datareseller":
                return json("status", "0", "msg", "OK", "namareseller", reseller[1], "kodeawalanpln", reseller[5],
                        "idoperatorgopay", reseller[7], "idoperatorgrab", reseller[8], "idoperatoremoney", reseller[9]);
            case "dtproduk":
                List<String> data = new ArrayList<>();
                String kelompok = f.containsKey("idoperator") ? f.get("idoperator") : f.get("jenis");
                for (String[] p : produk) {
                    if (p[4].equals(kelompok)) data.add(json("kodeproduk", p[1], "namaproduk", p[2], "harga", p[3]));
                }
                return "{\"status\":\"0\",\"msg\":\"OK\",\"data\":[" + String.join(",", data) + "]}";
            case "prosesbelipulsa":
                return belipulsa(f);
            case "ppob":
                return ppob(f);
            case "prosesbelitoken":
                return belitoken(f);
            case "cetakstruk":
                String struk = tokenTerakhir.get(f.get("idpel"));
                return struk == null ? gagal("Belum ada pembelian token untuk " + f.get("idpel")) : ok(struk);
            case "historitrx":
                List<String> rows = new ArrayList<>();
                String tgl = f.getOrDefault("tgl", "");
                for (String[] t : transaksi) {
                    if (tgl.isEmpty() || t[0].startsWith(tgl)) {
                        rows.add(json("waktu", t[0], "kodetujuan", t[4] + "." + t[3], "sn", t[1], "harga", t[2],
                                "tujuan", t[3], "kode", t[4], "status", t[5]));
                    }
                }
                return "{\"status\":\"0\",\"msg\":\"OK\",\"data\":[" + String.join(",", rows) + "]}";
            case "strukapp.php":
                String[] bayar = lunas.get(f.get("kode") + "|" + f.get("idpel"));
                if (bayar == null || !bayar[0].equals(f.get("tanggal"))) {
                    return gagal("Struk " + f.get("kode") + " " + f.get("idpel") + " tanggal " + f.get("tanggal") + " tidak ditemukan");
                }
                return ok(bayar[1]);
            default:
                return gagal("Perintah " + path + " tidak dikenal");
        }
    }

    private String belipulsa(Map<String, String> f) {
        if (!reseller[3].equals(f.get("pin"))) return gagal("PIN salah");
        String[] p = null;
        for (String[] q : produk) if (q[1].equals(f.get("kodeproduk"))) p = q;
        if (p == null) return gagal("Produk " + f.get("kodeproduk") + " tidak dikenal");
        String tujuan = f.getOrDefault("tujuan", "");
        if (!tujuan.matches("[0-9]{8,16}")) return gagal("Nomor tujuan " + tujuan + " salah");
        long harga = Long.parseLong(p[3]);
        if (harga > saldo) return gagal("Saldo tidak cukup: saldo Rp " + saldo + ", harga Rp " + harga);
        saldo -= harga;
        String sn = angka(16);
        catat(p[1], tujuan, sn, harga);
        return ok("Pembelian " + p[2] + " ke " + tujuan + " BERHASIL. SN: " + sn + ". Sisa saldo Rp " + saldo);
    }

    private String ppob(Map<String, String> f) {
        if (!reseller[3].equals(f.get("pin"))) return gagal("PIN salah");
        String kode = f.get("kodeproduk");
        String[] c = pelanggan.get(kode + "|" + f.get("tujuan"));
        if (c == null) return gagal("ID pelanggan " + f.get("tujuan") + " tidak ditemukan untuk " + kode);
        String jenis = f.get("jenis");
        if (kode.equals("PLNPREPAID")) {
            if (!"5".equals(jenis)) return gagal("Token PLN dibeli lewat prosesbelitoken");
            return ok("PLNPREPAIDINQ@RC:00@IDPEL:" + c[1] + "@NAMA:" + c[2] + "@TARIF:" + c[3] + "@DAYA:" + c[4]);
        }
        if (!"5".equals(jenis) && !"6".equals(jenis)) return gagal("Jenis " + jenis + " tidak dikenal");
        String key = kode + "|" + c[1];
        if (lunas.containsKey(key)) return gagal("Tagihan " + kode + " " + c[1] + " sudah dibayar");
        boolean bayar = jenis.equals("6");
        int i = kode.equals("TELKOM") ? 5 : 6; // the bill, then its admin fee
        long tagihan = Long.parseLong(c[i]);
        long admin = Long.parseLong(c[i + 1]);
        long total = tagihan + admin;
        if (bayar && total > saldo) return gagal("Saldo tidak cukup: saldo Rp " + saldo + ", tagihan Rp " + total);
        String noref = bayar ? angka(12) : "-";
        String tanggal = LocalDateTime.now().format(TANGGAL);
        String msg;
        if (kode.equals("PLN")) {
            msg = "PLNPOSTPAID@RC:00@IDPEL:" + c[1] + "@NAMA:" + c[2] + "@TARIF:" + c[3] + "@DAYA:" + c[4] + "@BLNTH:" + c[5]
                    + "@RPTAG:" + tagihan + "@ADMIN:" + admin + "@TOTAL:" + total + "@STANDMETER:" + c[8] + "@NOREF:" + noref;
        } else if (kode.equals("TELKOM")) {
            msg = "TELKOM@NAMA:" + c[2] + "@BLN/TH:" + c[3] + "@BILLREFF:" + c[4] + "@IDPEL:" + c[1] + "@NOREF:" + noref
                    + "@RPTAG:" + tagihan + "@ADMIN:" + admin + "@TOTAL:" + total;
        } else {
            msg = "PRODUK:BPJSKS,RC:00,NOVA:" + c[1] + ",JMLPESERTA:" + c[3] + ",PERIODE:" + c[4] + ",NAMA:" + c[2]
                    + ",CABANG:" + c[5] + ",JMLBULAN:1,TGLLUNAS:" + (bayar ? tanggal : "-") + ",NOREF:" + noref
                    + ",STATUS:" + (bayar ? "LUNAS" : "BELUM LUNAS") + ",IURAN:" + tagihan + ",ADMIN:" + admin + ",TOTAL:" + total;
        }
        if (bayar) {
            saldo -= total;
            lunas.put(key, new String[]{tanggal, msg});
            catat(kode, c[1], noref, total);
        }
        return ok(msg);
    }

    private String belitoken(Map<String, String> f) {
        if (!reseller[3].equals(f.get("pin"))) return gagal("PIN salah");
        String kode = f.getOrDefault("kodeproduk", "");
        String nominal = kode.startsWith(reseller[5]) ? kode.substring(reseller[5].length()) : "";
        if (!nominal.matches("[1-9][0-9]{0,4}")) return gagal("Produk " + kode + " tidak dikenal");
        String[] m = pelanggan.get("PLNPREPAID|" + f.get("tujuan"));
        if (m == null) return gagal("No meter " + f.get("tujuan") + " tidak ditemukan");
        long denom = Long.parseLong(nominal) * 1000;
        long harga = denom + Long.parseLong(reseller[6]);
        if (harga > saldo) return gagal("Saldo tidak cukup: saldo Rp " + saldo + ", harga Rp " + harga);
        saldo -= harga;
        String token = angka(20);
        String kwh = String.format(Locale.US, "%.2f", denom / Double.parseDouble(m[5]));
        tokenTerakhir.put(m[1], "PLNPREPAID@" + token + "@" + m[2] + "@" + m[3] + "@" + m[4] + "@" + kwh + "@" + denom);
        catat(kode, m[1], token, harga);
        return ok("PLNPREPAIDINQ@RC:00@IDPEL:" + m[1] + "@NAMA:" + m[2] + "@TARIF:" + m[3] + "/" + m[4]
                + "@KWH:" + kwh + "@TOKEN:" + token);
    }

    private void catat(String kode, String tujuan, String sn, long harga) {
        transaksi.add(0, new String[]{LocalDateTime.now().format(WAKTU), sn, String.valueOf(harga), tujuan, kode, "SUKSES"});
    }

    private String angka(int n) {
        StringBuilder sb = new StringBuilder().append(1 + random.nextInt(9));
        while (sb.length() < n) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static String ok(String msg) {
        return json("status", "0", "msg", msg);
    }

    private static String gagal(String msg) {
        return json("status", "1", "msg", msg);
    }

    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":\"")
                    .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> form = new LinkedHashMap<>();
        if (s == null) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
