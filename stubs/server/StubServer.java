// Stand-in for the remote servers the app calls: the SOAP web services (Database.asmx, over
// https only), the prize images and PDF flyers, the Google geocoding JSON API and the licence server
// (which always refuses). Every answer is built from the JSON files in data/.
// Run from stubs/server (see ./start): java StubServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("unchecked")
public class StubServer {

    static final Path DATI = Path.of("data");
    static final Path RUN = Path.of("run");
    static final char[] PASSWORD_KEYSTORE = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance(RUN.resolve("server.jks").toFile(), PASSWORD_KEYSTORE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD_KEYSTORE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", StubServer::gestisci);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("StubServer in ascolto su 127.0.0.1:80 e 127.0.0.1:443");
    }

    // Routes by path; the host name only tells which of the app's constants was used.
    static void gestisci(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
            if (path.equalsIgnoreCase("/Services/Mobile/Database.asmx") && ex.getRequestMethod().equals("POST")) {
                // the web services take their user and password over https only
                if (ex instanceof HttpsExchange) {
                    soap(ex);
                } else {
                    ex.sendResponseHeaders(403, -1);
                }
            } else if (path.startsWith("/Img_cat_app/")) {
                file(ex, DATI.resolve("img"), path, "image/png");
            } else if (path.startsWith("/volantini/")) {
                file(ex, DATI.resolve("volantini"), path, "application/pdf");
            } else if (path.equals("/maps/api/geocode/json")) {
                geocodifica(ex);
            } else if (path.equals("/License/Request")) {
                // the licence server refuses every request and gives no key
                ex.sendResponseHeaders(403, -1);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void invia(HttpExchange ex, int codice, String tipo, byte[] corpo) throws Exception {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codice, corpo.length);
        ex.getResponseBody().write(corpo);
    }

    static void file(HttpExchange ex, Path cartella, String path, String tipo) throws Exception {
        Path f = cartella.resolve(Path.of(path).getFileName().toString());
        if (Files.isRegularFile(f)) {
            invia(ex, 200, tipo, Files.readAllBytes(f));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    // ---------------------------------------------------------------- SOAP 1.1

    static void soap(HttpExchange ex) throws Exception {
        String metodo, ns;
        Map<String, String> p = new HashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element busta = dbf.newDocumentBuilder().parse(in).getDocumentElement();
            Element corpo = figli(busta).stream().filter(e -> e.getLocalName().equals("Body")).findFirst().orElseThrow();
            Element m = figli(corpo).get(0);
            metodo = m.getLocalName();
            ns = m.getNamespaceURI() == null ? "" : m.getNamespaceURI();
            for (Element e : figli(m)) {
                p.put(e.getLocalName(), e.getTextContent());
            }
        } catch (Exception e) {
            fault(ex, "soap:Client", "Busta SOAP non valida: " + e);
            return;
        }
        String risultato;
        try {
            risultato = esegui(metodo, p);
        } catch (Exception e) {
            e.printStackTrace();
            fault(ex, "soap:Server", e.toString());
            return;
        }
        if (risultato == null) {
            fault(ex, "soap:Client", "Metodo sconosciuto: " + metodo);
            return;
        }
        invia(ex, 200, "text/xml; charset=utf-8", (
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + metodo + "Response xmlns=\"" + xml(ns) + "\"><" + metodo + "Result>" + xml(risultato)
                + "</" + metodo + "Result></" + metodo + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    static void fault(HttpExchange ex, String codice, String testo) throws Exception {
        invia(ex, 500, "text/xml; charset=utf-8", (
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + codice + "</faultcode><faultstring>" + xml(testo) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    static List<Element> figli(Element padre) {
        List<Element> l = new ArrayList<>();
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                l.add((Element) n);
            }
        }
        return l;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // The methods the app calls; the answer is the JSON text (SendCart: "OK"), null if unknown.
    static String esegui(String metodo, Map<String, String> p) throws Exception {
        String utente = p.getOrDefault("sUser", "");
        String password = p.getOrDefault("sPass", "");
        String dal = p.getOrDefault("_datLastUpdate", "");
        Map<String, Object> account = trova(lista("accounts.json"), "utente", utente);
        boolean servizio = account != null && account.get("password").equals(password);
        Map<String, Object> cliente = trova(lista("utenti.json"), "tessera", utente);
        if (cliente != null && !cliente.get("password").equals(password)) {
            cliente = null;
        }
        Map<String, Object> menu = new LinkedHashMap<>();
        switch (metodo) {
            case "Get_pvlist_all": menu.put("pv", cambiati("puntivendita.json", dal)); break;
            case "Get_premi": menu.put("premi", lista("premi.json")); break;
            case "Get_vlist": menu.put("v", cambiati("vini.json", dal)); break;
            case "Get_vlist_prod": menu.put("pv", cambiati("produttori.json", dal)); break;
            case "Get_cedi_app_functions": menu.put("cedi", cambiati("cedi.json", dal)); break;
            case "Get_Marchi_label_list": menu.put("pdl", cambiati("marchi.json", dal)); break;
            case "Get":
                menu.put("prodotti", cambiati("prodotti.json", dal));
                menu.put("allergeni", cambiati("allergeni.json", dal));
                if (cliente != null) {
                    menu.put("profili", cliente.get("profili"));
                    menu.put("prodprof", cliente.get("prodprof"));
                }
                break;
            case "Get_pv_info": {
                // empty array when the store is unknown or its details did not change since the date
                List<Object> l = new ArrayList<>();
                for (Object o : cambiati("dettagli_pv.json", dal)) {
                    if (testo(((Map<?, ?>) o).get("I1")).equals(p.get("id_puntovendita"))) {
                        l.add(o);
                    }
                }
                menu.put("pvinfo", l);
                break;
            }
            case "Get_pti": {
                // empty array for an unknown card
                List<Object> l = new ArrayList<>();
                Map<String, Object> t = trova(lista("tessere.json"), "U1", p.getOrDefault("id_tessera", "").trim());
                if (t != null) {
                    l.add(t);
                }
                menu.put("ut", l);
                break;
            }
            case "Get_pd_info":
                // null for an unknown EAN: the app then shows "Nessun dettaglio disponibile"
                menu.put("ppdinfo", ((Map<?, ?>) leggi("dettagli_prodotti.json")).get(p.getOrDefault("ean_prod", "").trim()));
                break;
            case "SendCart": {
                // the cart comes from a user or from a card read in PuntiFedelta (password '')
                boolean tessera = password.isEmpty() && trova(lista("tessere.json"), "U1", utente) != null;
                if (!servizio && cliente == null && !tessera) {
                    return "{\"menu\":null}";
                }
                synchronized (StubServer.class) {
                    Files.writeString(RUN.resolve("carts.txt"), "# " + LocalDateTime.now().withNano(0) + " utente=" + utente
                            + " versione=" + p.get("sVers") + " data=" + p.get("_datLastUpdate") + "\n" + p.getOrDefault("sData", "") + "\n",
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return "OK";
            }
            default: return null;
        }
        if (!servizio && !(metodo.equals("Get") && cliente != null)) {
            return "{\"menu\":null}";
        }
        return json(Map.of("menu", menu));
    }

    // The app sends "1970-01-01", "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss".
    static LocalDateTime quando(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return LocalDateTime.MIN;
        }
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
    }

    // Records whose data_modifica is after the date, without that field.
    static List<Object> cambiati(String nome, String dal) throws Exception {
        List<Object> l = new ArrayList<>();
        for (Object o : lista(nome)) {
            Map<String, Object> r = new LinkedHashMap<>((Map<String, Object>) o);
            if (quando((String) r.remove("data_modifica")).isAfter(quando(dal))) {
                l.add(r);
            }
        }
        return l;
    }

    static Map<String, Object> trova(List<Object> l, String chiave, String valore) {
        for (Object o : l) {
            if (testo(((Map<?, ?>) o).get(chiave)).equals(valore)) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    static String testo(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
    }

    static List<Object> lista(String nome) throws Exception {
        return (List<Object>) leggi(nome);
    }

    static Object leggi(String nome) throws Exception {
        return new Json(Files.readString(DATI.resolve(nome), StandardCharsets.UTF_8)).valore();
    }

    // ---------------------------------------------------------------- geocoding

    static void geocodifica(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String coppia : (raw == null ? "" : raw).split("&")) {
            int i = coppia.indexOf('=');
            if (i > 0) {
                q.put(coppia.substring(0, i), URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> luogo = null;
        String stato;
        if (q.containsKey("latlng") && q.get("latlng").matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
            String[] ll = q.get("latlng").split(",");
            // Reverse geocoding gives at most one result, the nearest place with a street.
            // Google's reverse geocoding usually returns several, from the street address up to
            // the country.
            luogo = vicino(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            stato = "OK";
        } else if (q.containsKey("address") && !q.get("address").isBlank()) {
            // Gives at most one result, and only when every word matches. Google also returns
            // partial matches and several candidates.
            luogo = cerca(q.get("address"));
            stato = luogo == null ? "ZERO_RESULTS" : "OK";
        } else {
            stato = "INVALID_REQUEST";
        }
        List<Object> risultati = new ArrayList<>();
        if (luogo != null) {
            // the order of Google's components: route, locality, admin 3, admin 2 (province), admin 1, country
            List<Object> comp = new ArrayList<>();
            if (!luogo.get("via").equals("")) {
                comp.add(componente(luogo.get("via"), "route"));
            }
            comp.add(componente(luogo.get("comune"), "locality"));
            comp.add(componente(luogo.get("comune"), "administrative_area_level_3"));
            comp.add(componente(luogo.get("provincia"), "administrative_area_level_2"));
            comp.add(componente(luogo.get("regione"), "administrative_area_level_1"));
            // The country is always Italia, whatever the coordinates; Google names the actual
            // country.
            comp.add(componente("Italia", "country"));
            // Each result has only address_components and geometry.location, and each component
            // has only long_name and types. Google's results also carry formatted_address,
            // place_id, short_name and more.
            risultati.add(Map.of("address_components", comp,
                    "geometry", Map.of("location", Map.of("lat", luogo.get("lat"), "lng", luogo.get("lng")))));
        }
        Map<String, Object> risposta = new LinkedHashMap<>();
        risposta.put("results", risultati);
        risposta.put("status", stato);
        invia(ex, 200, "application/json; charset=UTF-8", json(risposta).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> componente(Object nome, String tipo) {
        return Map.of("long_name", nome, "types", List.of(tipo));
    }

    static List<String> parole(String s) {
        return new ArrayList<>(Arrays.asList(s.toLowerCase().trim().split("[^\\p{L}\\p{N}]+")));
    }

    // Every word of the text must be in the place (house numbers and "italy" aside); the place
    // with the fewest words wins, so "Milano" is the city and "Via Roma 12 Caluso" the street.
    static Map<String, Object> cerca(String indirizzo) throws Exception {
        List<String> cercate = parole(indirizzo);
        cercate.removeIf(w -> w.isEmpty() || w.matches("\\d{1,4}") || w.equals("italy") || w.equals("italia"));
        if (cercate.isEmpty()) {
            return null;
        }
        Map<String, Object> migliore = null;
        int minimo = Integer.MAX_VALUE;
        for (Object o : lista("luoghi.json")) {
            Map<String, Object> l = (Map<String, Object>) o;
            List<String> sue = parole(l.get("via") + " " + l.get("comune") + " " + l.get("cap"));
            if (sue.containsAll(cercate) && sue.size() < minimo) {
                migliore = l;
                minimo = sue.size();
            }
        }
        return migliore;
    }

    // Reverse geocoding answers an address: the nearest place that has a street.
    static Map<String, Object> vicino(double lat, double lng) throws Exception {
        Map<String, Object> migliore = null;
        double minimo = Double.MAX_VALUE;
        for (Object o : lista("luoghi.json")) {
            Map<String, Object> l = (Map<String, Object>) o;
            if (l.get("via").equals("")) {
                continue;
            }
            double dy = ((BigDecimal) l.get("lat")).doubleValue() - lat;
            double dx = (((BigDecimal) l.get("lng")).doubleValue() - lng) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < minimo) {
                migliore = l;
                minimo = dx * dx + dy * dy;
            }
        }
        return migliore;
    }

    // ---------------------------------------------------------------- JSON

    // Writes JSON with every non-ASCII character escaped.
    static String json(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(v));
            }
            return sb.append(']').toString();
        }
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
        return o.toString();
    }

    // Reads JSON into Map, List, String, BigDecimal, Boolean and null.
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object valore() {
            spazi();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                spazi();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    spazi();
                    String k = stringa();
                    spazi();
                    i++; // ':'
                    m.put(k, valore());
                    spazi();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                spazi();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(valore());
                    spazi();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                return stringa();
            }
            for (String parola : new String[] {"true", "false", "null"}) {
                if (s.startsWith(parola, i)) {
                    i += parola.length();
                    return parola.equals("null") ? null : Boolean.valueOf(parola);
                }
            }
            int inizio = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return new BigDecimal(s.substring(inizio, i));
        }

        String stringa() {
            StringBuilder sb = new StringBuilder();
            i++; // '"'
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        void spazi() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
