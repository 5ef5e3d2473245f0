// Stands in for a VersionOne server, which can't be had here: answers the VersionOne SDK's requests
// from a data file of assets in the server's XML form, one a line, on 127.0.0.1 alone.
// Start: java stubs/V1Server.java <data file> <port>

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class V1Server {

    static final Map<String, String> STATES = Map.of("Future", "0", "Active", "64", "Closed", "128", "Dead", "192", "Deleted", "255");
    static final Map<String, String> TYPES = Map.of("AssetState", "State", "Scope", "Relation", "Schedule", "Relation", "Timebox", "Relation");
    static final Pattern ASSET = Pattern.compile("<Asset id=\"(\\w+):(\\d+)\">(.*?)</Asset>");
    static final Pattern FIELD = Pattern.compile("<(Attribute|Relation) name=\"(\\w+)\">(.*?)</\\1>");
    static final Pattern REF = Pattern.compile("idref=\"([^\"]*)\"");
    // a term of a where clause: Attr='v1','v2' or Attr!='v'
    static final Pattern TERM = Pattern.compile("([\\w.]+)(!?=)((?:'(?:[^']|'')*',?)+)");
    static final Pattern VALUE = Pattern.compile("'((?:[^']|'')*)'");
    static String data;

    public static void main(String[] args) throws Exception {
        data = Files.readString(Path.of(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", V1Server::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body = "";
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth == null ? null : user(auth);
        int status = 200;
        if (path.contains("/meta.v1/")) {
            String[] token = path.split("/meta.v1/")[1].split("/");
            body = token.length == 1 ? "<AssetType token=\"" + token[0] + "\"/>"
                    : "<AttributeDefinition token=\"" + token[0] + "." + token[1] + "\" attributetype=\""
                    + TYPES.getOrDefault(token[1], "Text") + "\" isreadonly=\"False\" isrequired=\"False\" ismultivalue=\"False\"/>";
        } else if (path.contains("/rest-1.v1/Data/") && user == null) {
            // Without credentials the JDK sends them after this challenge; wrong ones get no challenge.
            if (auth == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"V1\"");
            }
            status = 401;
        } else if (path.contains("/rest-1.v1/Data/")) {
            body = data(path.split("/rest-1.v1/Data/")[1].split("/"), exchange.getRequestURI().getRawQuery(), user);
        } else if (!path.contains("/loc.v1/")) {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // the name of the member whose user name and password the Basic credentials hold, or null
    static String user(String auth) {
        String login = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        Matcher asset = ASSET.matcher(data);
        while (asset.find()) {
            String user = text(field(asset.group(3), "Username"));
            if (asset.group(1).equals("Member") && login.equals(user + ":" + text(field(asset.group(3), "Password")))) {
                return user;
            }
        }
        return null;
    }

    // T?sel=..&where=.. gives the matching assets of type T; T/ID/A? gives one attribute or relation
    static String data(String[] path, String query, String user) {
        Map<String, String> params = new HashMap<>();
        for (String param : (query == null ? "" : query).split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder assets = new StringBuilder();
        int total = 0;
        Matcher asset = ASSET.matcher(data);
        while (asset.find()) {
            String type = asset.group(1);
            if (!type.equals(path[0]) && !(path[0].equals("PrimaryWorkitem") && type.matches("Story|Defect"))) {
                continue;
            }
            if (path.length == 3 && asset.group(2).equals(path[1])) {
                return field(asset.group(3), path[2]);
            }
            if (path.length == 1 && matches(asset, params.getOrDefault("where", ""), user)) {
                total++;
                assets.append("<Asset id=\"" + type + ":" + asset.group(2) + "\">");
                for (String sel : params.getOrDefault("sel", "").split(",")) {
                    if (!sel.isEmpty()) {
                        assets.append(field(asset.group(3), sel.substring(sel.indexOf('.') + 1)));
                    }
                }
                assets.append("</Asset>");
            }
        }
        return "<Assets total=\"" + total + "\">" + assets + "</Assets>";
    }

    // the XML of the asset's attribute or relation of that name, empty if it has none
    static String field(String asset, String name) {
        Matcher field = FIELD.matcher(asset);
        while (field.find()) {
            if (field.group(2).equals(name)) {
                return field.group();
            }
        }
        return "<Attribute name=\"" + name + "\"/>";
    }

    static String text(String field) {
        return field.replaceAll("<[^>]*>", "");
    }

    // every term of the where clause holds; terms are joined by ';' and grouped by parentheses
    static boolean matches(Matcher asset, String where, String user) {
        Matcher term = TERM.matcher(where);
        while (term.find()) {
            String name = term.group(1).substring(term.group(1).lastIndexOf('.') + 1);
            String field = field(asset.group(3), name);
            // an attribute's text, a relation's ids, the asset's type, or whether it is the logged in member
            List<String> values = new ArrayList<>(List.of(name.equals("AssetType") ? asset.group(1) : name.equals("IsSelf")
                    ? String.valueOf(text(field(asset.group(3), "Username")).equals(user)) : text(field)));
            Matcher ref = REF.matcher(field);
            while (ref.find()) {
                values.add(ref.group(1));
            }
            boolean any = false;
            Matcher value = VALUE.matcher(term.group(3));
            while (value.find()) {
                String wanted = value.group(1).replace("''", "'");
                any |= values.contains(name.equals("AssetState") ? STATES.getOrDefault(wanted, wanted) : wanted);
            }
            if (any == term.group(2).equals("!=")) {
                return false;
            }
        }
        return true;
    }
}
