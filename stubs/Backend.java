// Stand-in for the app's backends ride-backend.example and driver-portal.example, for tests and the
// start; NOT the real server. HTTPS on 127.0.0.1:443, answers computed from in-memory state loaded
// from the data file (stubs/data.txt). JDK 17: java stubs/Backend.java <keystore.p12> <password> <data>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class Backend {
  static final String[] PROFILE = ("fullname melicod tavalod phone address meliat jensiat fathername shenasname"
      + " postcod namecar systemcar bimehcod bimehtarikh tarikhmoayene vin carcolor sadere modelcar salsakht shaba"
      + " bank cartbank state city sokht pelak picurl piccarfor piccarback picuserandcar picmelicart picshenasname"
      + " piccarcartfor piccarcartback govahinamepic govahinamebackpic picsue picsalahiat piceetiad").split(" ");
  static final String[] OFFER = "id startaddress endaddress akharadress startlat startlang endlat endlang akharnlat akharlang userprice gocame".split(" ");
  static final String[] VIEW = ("startlat startlang startaddress endlat endlang endaddress level phone fullname price date step"
      + " idsafar fullnamenew phonenew tavaghf tavaghoftime akharadress akharnlat akharlang gocame").split(" ");
  static Map<String, Map<String, String>> drivers = new TreeMap<>(), trips = new TreeMap<>();
  static Map<String, byte[]> images = new HashMap<>();
  static Map<String, String> conf = new HashMap<>();
  static byte[] tile;

  public static void main(String[] a) throws Exception {
    Map<String, String> cur = conf;
    for (String l : java.nio.file.Files.readAllLines(java.nio.file.Path.of(a[2]), UTF_8)) {
      String[] h = l.strip().split("[\\[\\] ]+"), kv = l.strip().split("=", 2);
      if (l.startsWith("[")) cur = (h[1].equals("driver") ? drivers : trips).computeIfAbsent(h[2], k -> new HashMap<>());
      else if (kv.length == 2 && !l.startsWith("#")) cur.put(kv[0].strip(), kv[1].strip());
    }
    drivers.forEach((id, d) -> def(d, "melicod", id, "mojodi", "0", "online", "0", "lat", "0", "long", "0"));
    trips.forEach((id, t) -> def(t, "id", id, "idsafar", id, "driver", "", "step", "", "cancelled", "0",
        "tavaghf", "0", "tavaghoftime", "0", "pardakht", "naghdi"));
    var img = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 65536; i++) img.setRGB(i % 256, i / 256, 0xE8E4D8);
    var png = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(img, "png", png);
    tile = png.toByteArray();

    char[] pw = a[1].toCharArray();
    var ks = java.security.KeyStore.getInstance(new File(a[0]), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", Backend::handle);
    s.start();
  }

  static synchronized void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath().substring(1), r;
    try {
      byte[] body = x.getRequestBody().readAllBytes();
      String ct = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
      Map<String, String> p = form(x.getRequestURI().getRawQuery());
      if (!ct.startsWith("multipart/")) p.putAll(form(new String(body, UTF_8)));
      String id = p.getOrDefault("iddriver", "");
      Map<String, String> d = drivers.get(id), t = trips.get(p.getOrDefault("idsafar", ""));
      switch (path) {
        case "app/newdriver/setdriveronline.php" -> r = d == null ? "0" : put(d, "online", d.get("online").equals("1") ? "0" : "1");
        case "app/selcard.php" -> {
          double la = num(p.get("driver_lat")), lo = num(p.get("driver_lng")), c = Math.cos(Math.toRadians(la));
          r = trips.values().stream().filter(m -> m.get("driver").isEmpty() && m.get("cancelled").equals("0"))
              .sorted(Comparator.comparingDouble(m -> Math.hypot(num(m.get("startlat")) - la, (num(m.get("startlang")) - lo) * c)))
              .map(m -> obj(m, OFFER)).collect(Collectors.joining(",", "[", "]"));
        }
        case "app/oksafardriver.php" -> {
          if (t == null || d == null || id.equals(t.get("driver"))) r = "0";
          else {
            String price = digits(p.getOrDefault("price", ""));
            r = set(t, "driver", id, "price", price.isEmpty() ? t.get("userprice") : price, "level", p.getOrDefault("level", ""), "step", "0");
          }
        }
        case "app/viewsafardriver.php" -> {
          String a = trips.values().stream().filter(m -> d != null && underWay(m) && m.get("driver").equals(id))
              .map(m -> obj(m, VIEW)).collect(Collectors.joining(",", "[", "]"));
          r = a.equals("[]") ? "0" : a;
        }
        case "app/upsteptravel.php" -> r = t == null ? "0" : set(t, "step", p.getOrDefault("step", "").trim());
        case "app/startbreak.php" -> {
          if (t == null) r = "سفر پیدا نشد";
          else {
            String step = p.getOrDefault("step", "").trim(), time = digits(p.getOrDefault("time", ""));
            set(t, "tavaghf", step, "tavaghoftime", time.isEmpty() ? "0" : time);
            r = step.equals("2") ? "زمان توقف شروع شد" : "زمان توقف متوقف شد";
          }
        }
        case "app/newdriver/cancelsafar2.php" -> r = t != null && underWay(t) ? set(t, "cancelled", "1") : "0";
        case "app/newdriver/checkpardakht.php" -> r = t != null && t.get("pardakht").equals("online") ? "online" : "naghdi";
        case "app/seldriver.php" -> r = d == null ? "[]" : "[" + obj(d, "melicod", "fullname", "phone", "mojodi", "online", "lat", "long") + "]";
        case "app/poshtibani.php" -> r = conf.getOrDefault("support", "");
        case "app/locationdriver.php" -> r = d == null ? "0" : set(d, "lat", p.getOrDefault("lat", ""), "long", p.getOrDefault("long", ""));
        case "mapurl.php" -> r = conf.getOrDefault("tiles", "") + "\n";
        case "app/get_driver.php" -> {
          Map<String, String> m = drivers.get(p.getOrDefault("melicod", ""));
          r = m == null ? "{}" : obj(m, PROFILE);
        }
        case "app/update_driver.php" -> r = update(ct, body);
        default -> r = null;
      }
      System.out.println(x.getRequestMethod() + " " + path + " " + p + " -> " + r);
      if (r == null) {
        byte[] b = path.matches("tiles/\\d+/\\d+/\\d+\\.png") ? tile : images.get(path);
        if (b == null) send(x, 404, "text/plain", "not found".getBytes());
        else send(x, 200, b == tile ? "image/png" : "image/jpeg", b);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(x, 500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
      return;
    }
    boolean json = r.startsWith("[") || r.startsWith("{");
    send(x, 200, (json ? "application/json" : "text/plain") + "; charset=utf-8", r.getBytes(UTF_8));
  }

  // multipart body: ISO-8859-1 maps bytes 1:1 to chars, so this is binary-safe
  static String update(String ct, byte[] body) {
    String b = new String(body, ISO_8859_1), sep = "--" + ct.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
    Map<String, String> text = new HashMap<>();
    Map<String, byte[]> files = new HashMap<>();
    for (int i = b.indexOf(sep); i >= 0 && !b.startsWith("--", i + sep.length()); ) {
      int h = b.indexOf("\r\n\r\n", i), e = h < 0 ? -1 : b.indexOf("\r\n" + sep, h);
      if (e < 0) break;
      String head = b.substring(i, h), v = b.substring(h + 4, e);
      Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
      if (m.find()) {
        String n = m.group(1);
        if (head.contains("filename=")) files.put(n, v.getBytes(ISO_8859_1));
        else text.put(n, new String(v.getBytes(ISO_8859_1), UTF_8));
      }
      i = e + 2;
    }
    String code = text.getOrDefault("melicod", "");
    Map<String, String> d = drivers.get(code);
    if (d == null) return "{\"success\": false}";
    for (String f : PROFILE) {
      if (text.containsKey(f)) d.put(f, text.get(f));
      if (files.containsKey(f)) images.put(put(d, f, "uploads/" + code + "/" + f + ".jpg"), files.get(f));
    }
    return "{\"success\": true}";
  }

  static boolean underWay(Map<String, String> t) {
    return !t.get("driver").isEmpty() && num(t.get("step")) < 3 && t.get("cancelled").equals("0");
  }

  static String put(Map<String, String> m, String k, String v) { m.put(k, v); return v; }

  static void def(Map<String, String> m, String... kv) { for (int i = 0; i < kv.length; i += 2) m.putIfAbsent(kv[i], kv[i + 1]); }

  static String set(Map<String, String> m, String... kv) { for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]); return "1"; }

  static double num(String s) {
    try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
  }

  static String digits(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) if (Character.isDigit(c)) b.append(Character.digit(c, 10));
    return b.toString();
  }

  static Map<String, String> form(String s) {
    Map<String, String> m = new HashMap<>();
    if (s != null) for (String kv : s.split("&")) {
      int e = kv.indexOf('=');
      if (!kv.isEmpty()) m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
    }
    return m;
  }

  static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

  static String obj(Map<String, String> m, String... keys) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (String k : keys) j.add(q(k) + ":" + q(m.getOrDefault(k, "")));
    return j.toString();
  }

  static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
    return b.append('"').toString();
  }

  static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
}
