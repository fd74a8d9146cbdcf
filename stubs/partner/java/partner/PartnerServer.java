// Stand-in for the partner server (not the real one): answers the app's partner interface, as
// shared/PROTOCOL.md lists it, from the data in stubs/partner/data/partner.xml, and serves the pages
// under stubs/partner/data/file. Run from the project's root: java stubs/partner/java/partner/PartnerServer.java
// It listens at the port of the app's mobileParterInterfaceURL string.
package partner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class PartnerServer {
    public static final String DATA = "stubs/partner/data";
    private static final String[] ENVELOPE = {"loyaltyToken", "clientKey", "transactionDateTime", "transactionID"};

    private final HttpServer server;
    private final Path files;
    private final Element data;
    private final Map<String, String> memberOfKey = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String lastPumpCode = "";

    public static void main(String[] args) throws Exception {
        Element strings = parse(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")));
        String url = null;
        for (Element string : children(strings, "string")) {
            if (string.getAttribute("name").equals("mobileParterInterfaceURL")) {
                url = string.getTextContent().trim();
            }
        }
        start(url, DATA);
        System.out.println("partner server stand-in listening at " + url);
    }

    /** Starts a server with a fresh copy of the data, at the port of the given base URL. */
    public static PartnerServer start(String baseUrl, String dataDir) throws Exception {
        return new PartnerServer(URI.create(baseUrl).getPort(), Paths.get(dataDir));
    }

    private PartnerServer(int port, Path dataDir) throws Exception {
        files = dataDir.toAbsolutePath().normalize();
        data = parse(Files.readAllBytes(files.resolve("partner.xml")));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/trans", this::transaction);
        server.createContext("/file/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void transaction(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            Element root = parse(in.readAllBytes());
            reply = "<MPIPartnerInterface>" + answer(root, exchange.getRequestHeaders().getFirst("Host")) + "</MPIPartnerInterface>";
        } catch (Exception e) {
            send(exchange, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/xml", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(files.resolve("file")) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, path.toString().endsWith(".html") ? "text/html" : "application/octet-stream", Files.readAllBytes(path));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to one request: its response element, named after the request. */
    private String answer(Element root, String host) {
        Element req = null;
        for (Element child : children(root, null)) {
            if (child.getTagName().endsWith("Req")) {
                req = child;
            }
        }
        String name = req.getTagName();
        String resp = name.substring(0, name.length() - 3) + "Resp";
        String token = text(req, "loyaltyToken");
        StringBuilder body = new StringBuilder();
        Element member;
        if (name.equals("loginReq")) {
            member = byAttribute("member", "number", token);
            if (member == null || !member.getAttribute("cvv").equals(text(req, "cvv"))) {
                return reply(resp, "1001", "Unknown member number or wrong CVV", null, "");
            }
            String key = UUID.randomUUID().toString();
            memberOfKey.put(key, token);
            add(body, "newClientKey", key);
            return reply(resp, "0000", "OK", member, body.toString());
        }
        String keyOwner = memberOfKey.get(text(req, "clientKey"));
        if (keyOwner == null || !keyOwner.equals(token)) {
            return reply(resp, "1022", "Client key is no longer valid", null, "");
        }
        member = byAttribute("member", "number", token);
        switch (name) {
            case "registrationFieldsReq":
                body.append("<fields>");
                for (Element field : children(member, "field")) {
                    body.append("<field name=\"").append(escape(field.getAttribute("name")))
                            .append("\" value=\"").append(escape(field.getAttribute("value")))
                            .append("\" required=\"").append(escape(field.getAttribute("required"))).append("\"/>");
                }
                body.append("</fields>");
                break;
            case "customerAssociationReq":
                register(member, req);
                for (Element theme : children(member, "theme")) {
                    body.append("<themeInfo>");
                    for (String attribute : new String[] {"logoURL", "foregroundColor", "partnerName"}) {
                        add(body, attribute, theme.getAttribute(attribute));
                    }
                    body.append("</themeInfo>");
                }
                break;
            case "customerStoresReq":
                for (Element myStore : children(member, "myStore")) {
                    store(body, byAttribute("store", "id", myStore.getAttribute("id")), null);
                }
                break;
            case "storesNearMeReq":
                storesNearMe(body, Double.parseDouble(text(req, "lat")), Double.parseDouble(text(req, "lon")),
                        Double.parseDouble(text(req, "miles")));
                break;
            case "availableOffersReq":
                Element store = byAttribute("store", "id", text(req, "storeID"));
                if (store == null) {
                    return reply(resp, "1040", "Unknown store", member, "");
                }
                offers(body, store);
                break;
            case "transactionHistoryReq":
                history(body, member, Integer.parseInt(text(req, "offset")), Integer.parseInt(text(req, "limit")));
                break;
            case "accountBalanceReq":
                body.append("<balances>");
                for (Map.Entry<String, BigDecimal> balance : balances(children(member, "transaction")).entrySet()) {
                    body.append("<balance>");
                    add(body, "amount", balance.getValue().toPlainString());
                    add(body, "units", balance.getKey());
                    body.append("</balance>");
                }
                body.append("</balances>");
                break;
            case "pickPumpReq":
                String code;
                do {
                    code = String.format("%06d", random.nextInt(1000000));
                } while (code.equals(lastPumpCode));
                lastPumpCode = code;
                add(body, "pickPumpCode", code);
                break;
            case "linkButtonsReq":
                body.append("<buttons>");
                for (Element button : children(data, "button")) {
                    body.append("<button>");
                    add(body, "auxID", button.getAttribute("auxID"));
                    add(body, "text", button.getAttribute("text"));
                    add(body, "url", "http://" + host + button.getAttribute("url"));
                    body.append("</button>");
                }
                body.append("</buttons>");
                break;
            case "groupAdsReq":
                Element group = byAttribute("group", "name", text(root, "mobileProgramGroup"));
                if (group == null) {
                    return reply(resp, "1050", "Unknown program group", member, "");
                }
                add(body, "url", group.getAttribute("ad"));
                break;
            default:
                return reply(resp, "9999", "Unknown request " + name, member, "");
        }
        return reply(resp, "0000", "OK", member, body.toString());
    }

    /** Keeps each field the member sent, as registrationFieldsReq will hand it back. */
    private void register(Element member, Element req) {
        fields:
        for (Element sent : children(req, null)) {
            for (String envelope : ENVELOPE) {
                if (sent.getTagName().equals(envelope)) {
                    continue fields;
                }
            }
            Element field = null;
            for (Element existing : children(member, "field")) {
                if (existing.getAttribute("name").equals(sent.getTagName())) {
                    field = existing;
                }
            }
            if (field == null) {
                field = member.getOwnerDocument().createElement("field");
                field.setAttribute("name", sent.getTagName());
                field.setAttribute("required", "false");
                member.appendChild(field);
            }
            field.setAttribute("value", sent.getTextContent());
        }
    }

    private void storesNearMe(StringBuilder body, double lat, double lon, double miles) {
        List<Element> near = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Element store : children(data, "store")) {
            if (!store.hasAttribute("lat")) {
                continue;
            }
            double distance = miles(lat, lon, Double.parseDouble(store.getAttribute("lat")), Double.parseDouble(store.getAttribute("lon")));
            if (distance <= miles) {
                int at = 0;
                while (at < distances.size() && distances.get(at) <= distance) {
                    at++;
                }
                near.add(at, store);
                distances.add(at, distance);
            }
        }
        for (int i = 0; i < near.size(); i++) {
            store(body, near.get(i), String.format(Locale.ROOT, "%.1f", distances.get(i)));
        }
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void store(StringBuilder body, Element store, String distance) {
        body.append("<customerStore>");
        add(body, "flStoreID", store.getAttribute("id"));
        for (String attribute : new String[] {"name", "address1", "address2", "city", "state", "lat", "lon"}) {
            addIfPresent(body, store, attribute);
        }
        if (distance != null) {
            add(body, "distance", distance);
        }
        addIfPresent(body, store, "url");
        body.append("</customerStore>");
    }

    private void offers(StringBuilder body, Element store) {
        body.append("<storeInfo>");
        for (String attribute : new String[] {"name", "address1", "address2", "city", "state", "zip", "telephone", "lat", "lon"}) {
            addIfPresent(body, store, attribute);
        }
        body.append("</storeInfo>");
        for (Element offer : children(store, null)) {
            body.append('<').append(offer.getTagName()).append('>');
            for (int i = 0; i < offer.getAttributes().getLength(); i++) {
                Node attribute = offer.getAttributes().item(i);
                add(body, attribute.getNodeName(), attribute.getNodeValue());
            }
            body.append("</").append(offer.getTagName()).append('>');
        }
    }

    /** The member's transactions, newest first, the limit rows after offset, each with its running balance. */
    private void history(StringBuilder body, Element member, int offset, int limit) {
        List<Element> oldestFirst = children(member, "transaction");
        oldestFirst.sort((a, b) -> a.getAttribute("date").compareTo(b.getAttribute("date")));
        body.append("<transactions>");
        for (int i = oldestFirst.size() - 1 - offset; i >= 0 && i >= oldestFirst.size() - offset - limit; i--) {
            Element t = oldestFirst.get(i);
            BigDecimal balance = balances(oldestFirst.subList(0, i + 1)).get(t.getAttribute("units"));
            Element store = byAttribute("store", "id", t.getAttribute("store"));
            body.append("<transaction>");
            add(body, "transID", t.getAttribute("id"));
            add(body, "transactionType", t.getAttribute("type"));
            add(body, "storeName", store != null ? store.getAttribute("name") : t.getAttribute("store"));
            add(body, "terminalID", t.getAttribute("terminal"));
            add(body, "cashierID", t.getAttribute("cashier"));
            if (t.hasAttribute("offer")) {
                add(body, "offerName", t.getAttribute("offer"));
            }
            add(body, "transAmount", t.getAttribute("amount"));
            add(body, "transUnits", t.getAttribute("units"));
            addIfPresent(body, t, "volume");
            add(body, "totalRewardAmount", t.getAttribute("amount"));
            add(body, "availableAmount", balance.toPlainString());
            add(body, "runningBalance", balance.toPlainString());
            add(body, "transDateTime", t.getAttribute("date"));
            add(body, "expirationDateTime", t.getAttribute("expires"));
            add(body, "noteText", t.getAttribute("note"));
            body.append("</transaction>");
        }
        body.append("</transactions>");
    }

    /** Per units, in the order the units first appear, the sum of the transactions' amounts. */
    private static Map<String, BigDecimal> balances(List<Element> transactions) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (Element t : transactions) {
            sums.merge(t.getAttribute("units"), new BigDecimal(t.getAttribute("amount")), BigDecimal::add);
        }
        return sums;
    }

    private static String reply(String resp, String code, String text, Element member, String body) {
        StringBuilder reply = new StringBuilder("<").append(resp).append('>');
        add(reply, "responseCode", code);
        add(reply, "responseText", text);
        if (member != null && member.hasAttribute("systemMessage")) {
            add(reply, "systemMessage", member.getAttribute("systemMessage"));
        }
        return reply.append(body).append("</").append(resp).append('>').toString();
    }

    private Element byAttribute(String tag, String attribute, String value) {
        for (Element element : children(data, tag)) {
            if (element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The child elements of parent with the given tag, or all of them when tag is null. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static void add(StringBuilder body, String tag, String value) {
        body.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
    }

    /** An attribute as an element of the same name, left out when absent (no second address line, no coordinates, no volume). */
    private static void addIfPresent(StringBuilder body, Element element, String attribute) {
        if (element.hasAttribute(attribute)) {
            add(body, attribute, element.getAttribute(attribute));
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element parse(byte[] xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }
}
