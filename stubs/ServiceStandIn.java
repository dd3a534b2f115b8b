/*
 * STAND-IN for the Velnemex storage service, which can't be had here. It is not the service: it is
 * a small working replacement written from what the SDK sends and reads, for the SDK's tests and
 * the README's example. It keeps accounts, sessions, a folder tree with file bytes, metadata, tags,
 * shares and upload and download tokens in memory, and does the real work for every command. The
 * audio and video transcoder alone is a plain stand-in: it checks the request and stores the
 * source bytes unchanged at the destination.
 *
 * Run: java stubs/ServiceStandIn.java [bindAddress]   (HTTP on port 80, HTTPS on port 443)
 * The master account comes from the system properties appKey, appName, userName and password.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStandIn {
    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "standin";

    // the service's response codes that this stand-in answers with
    static final int MISSING_REQUIRED_PARAMETER = 100, INVALID_PARAMETER = 101,
            DUPLICATE_USER_NAME = 65006, INVALID_USER_NAME_OR_PASSWORD = 65012, USER_NAME_NOT_FOUND = 65104,
            FOLDER_NOT_FOUND = 70001, FILE_NOT_FOUND = 70002, PATH_NOT_FOUND = 70003, ALREADY_EXISTS = 70004,
            INVALID_PATH = 70005, METADATA_DOES_NOT_EXIST = 70007, FOLDER_ALREADY_EXISTS = 70008,
            ITEM_ALREADY_SHARED = 70012, PATH_NOT_SHARED = 70013, INVALID_IMAGE_DIMENSIONS = 70111,
            INVALID_NAME_CHARACTER = 70114, INVALID_IMAGE = 70116, SIDELOAD_ERROR = 70120,
            INVALID_UPLOAD_REQUEST = 70121, INVALID_IMAGE_FORMAT = 70123, PRESET_NOT_FOUND = 70134,
            ACCESS_DENIED = 80003, SESSION_NOT_FOUND = 80006, STORAGE_LIMIT_EXCEEDED = 80021,
            INVALID_ACCESS_TOKEN = 80023, EXPIRED_ACCESS_TOKEN = 80102, RESTRICTED_IP_ADDRESS = 80104,
            SSL_REQUIRED = 90002;

    static final Set<String> SECURE_COMMANDS = Set.of("Authentication/Login", "Authentication/ChangePassword",
            "Authentication/SetChildAccountPassword");
    static final List<String> LIMIT_FEATURES = List.of("StorageAmount", "DownloadBandwidthAmount",
            "FileSizeDownloadLimit", "UploadBandwidthAmount");
    static final List<String> ACCOUNT_FIELDS = List.of("FirstName", "LastName", "MiddleInitial", "PhoneNumber",
            "EmailAddress", "EmailFormat", "AddressLine1", "AddressLine2", "City", "State", "CountryID", "PostalCode");
    static final Set<String> AUDIO_OPTIONS = Set.of("NumberOfFrames", "bitRate", "NumberOfChannels");
    static final Set<String> VIDEO_OPTIONS = Set.of("NumberOfFrames", "FrameRate", "Width", "Height", "ScaleWidth",
            "ScaleHeight", "AspectRatio");
    static final Set<String> PRESETS = Set.of("H263 FLV Low", "H263 FLV Medium", "H263 FLV High");
    static final String TOKEN_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
    static final String TOKEN_PATTERN = "[0-9a-zA-Z_-]{8}~[0-9a-zA-Z_-]{10}~[0-9a-zA-Z_-]{8}~[0-9a-zA-Z_-]{10}~[0-9a-zA-Z_-]{7}";

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, UploadToken> uploadTokens = new HashMap<>();
    private final Map<String, DownloadToken> downloadTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nodeSequence;

    public static void main(String[] args) throws Exception {
        ServiceStandIn standIn = start(args.length > 0 ? args[0] : "127.0.0.1");
        Account master = standIn.accounts.get(0);
        System.out.println("Service stand-in on http://" + (args.length > 0 ? args[0] : "127.0.0.1")
                + " (ports 80 and 443); appKey=" + master.appKey + " appName=" + master.appName
                + " userName=" + master.userName + " password=" + master.password);
    }

    /**
     * Starts the stand-in on ports 80 and 443 of the bind address, with its master account.
     */
    public static ServiceStandIn start(String bindAddress) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ServiceStandIn standIn = new ServiceStandIn();
        standIn.accounts.add(new Account(System.getProperty("appKey", "standin-app-key"),
                System.getProperty("appName", "StandInApp"), System.getProperty("userName", "master"),
                System.getProperty("password", "master-password"), null));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newFixedThreadPool(16);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(bindAddress, 443), 50);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(bindAddress, 80), 50),
                httpsServer }) {
            server.createContext("/", standIn::handle);
            server.setExecutor(executor);
            server.start();
        }
        return standIn;
    }

    // ----------------------------------------------------------------- model

    static class Account {
        final String appKey, appName, userName;
        String password;
        final Account master;
        final Node root;
        final Map<String, String> info = new HashMap<>();
        final Map<String, Long> limits = new TreeMap<>();
        String notes = "";
        long uploaded, downloaded;

        Account(String appKey, String appName, String userName, String password, Account master) {
            this.appKey = appKey;
            this.appName = appName;
            this.userName = userName;
            this.password = password;
            this.master = master;
            this.root = new Node("", false, this, 0);
        }

        long stored() {
            return root.size();
        }
    }

    static class Node {
        String name;
        Node parent;
        Account owner;
        final boolean isFile;
        final TreeMap<String, Node> children = new TreeMap<>();
        byte[] data;
        final long created = System.currentTimeMillis();
        final long sequence;
        final LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
        final List<String> tags = new ArrayList<>();
        boolean hosted;

        Node(String name, boolean isFile, Account owner, long sequence) {
            this.name = name;
            this.isFile = isFile;
            this.owner = owner;
            this.sequence = sequence;
        }

        String path() {
            return (parent == null) ? "//" + owner.appName + "/" + owner.userName + "/"
                    : parent.path() + (parent.parent == null ? "" : "/") + name;
        }

        long size() {
            long size = isFile ? data.length : 0;
            for (Node child : children.values()) {
                size += child.size();
            }
            return size;
        }

        boolean isHosted() {
            return hosted || (parent != null && parent.isHosted());
        }

        void setOwner(Account account) {
            owner = account;
            children.values().forEach(child -> child.setOwner(account));
        }
    }

    /** A path resolved in an account's tree: the parent folder, the last name and the node, if any. */
    static class Location {
        Account account;
        Node parent;
        String name;
        Node node;
    }

    static class UploadToken {
        Account account;
        boolean overwrite = true;
        String restrictedIP;
        long created = System.currentTimeMillis();
        int firstByteExpiration, lastByteExpiration;
        boolean started;
        final Map<String, byte[]> pendingData = new HashMap<>();
        final Map<String, Long> pendingReceived = new HashMap<>();
    }

    static class DownloadToken {
        Account account;
        String path;
        long expires;
        String restrictedIP;
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equalsIgnoreCase("/Upload.ashx")) {
                upload(exchange);
            } else if (path.equalsIgnoreCase("/ws/Version.ashx")) {
                respond(exchange, "<Version>1.0</Version>");
            } else if (path.startsWith("/ws/") && exchange.getRequestMethod().equals("POST")) {
                api(exchange, path.substring(4).replaceFirst("\\.ashx$", ""));
            } else if (exchange.getRequestMethod().equals("GET")) {
                download(exchange);
            } else {
                sendStatus(exchange, 404);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendStatus(exchange, 500);
        } finally {
            exchange.close();
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private static void respond(HttpExchange exchange, String resultXml) throws IOException {
        sendXml(exchange, "<Response><ResponseCode>0</ResponseCode>" + resultXml + "</Response>");
    }

    private static void respondError(HttpExchange exchange, ApiError error) throws IOException {
        sendXml(exchange, "<Response><ResponseCode>" + error.code + "</ResponseCode>"
                + element("ErrorMessage", error.getMessage()) + "</Response>");
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return (host == null) ? exchange.getLocalAddress().getHostString() : host;
    }

    private static String clientIP(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return params;
    }

    // ------------------------------------------------------------------- API

    private void api(HttpExchange exchange, String command) throws IOException {
        Map<String, List<String>> params = parseForm(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        try {
            boolean isSecure = exchange instanceof HttpsExchange;
            if (!isSecure && (SECURE_COMMANDS.contains(command) || command.startsWith("Accounting/"))) {
                throw new ApiError(SSL_REQUIRED, "The command must be sent over https.");
            }
            byte[] sideloaded = null;
            if (command.equals("IMFS/Sideload")) {
                // the fetch may call back into this service, so it runs outside the lock
                synchronized (this) {
                    session(params);
                }
                sideloaded = fetch(required(params, "targetURL"));
            }
            String result;
            synchronized (this) {
                result = command(command, params, exchange, sideloaded);
            }
            respond(exchange, result);
        } catch (ApiError error) {
            respondError(exchange, error);
        }
    }

    private String command(String command, Map<String, List<String>> p, HttpExchange exchange, byte[] sideloaded)
            throws ApiError {
        if (command.equals("Authentication/Login")) {
            Account account = findAccount(required(p, "appKey"), required(p, "userName"));
            if (account == null || !account.password.equals(required(p, "password"))) {
                throw new ApiError(INVALID_USER_NAME_OR_PASSWORD, "The user name or password is not valid.");
            }
            String token = randomToken(32);
            sessions.put(token, account);
            return element("SessionToken", token);
        }
        if (command.equals("Authentication/Logout")) {
            if (sessions.remove(required(p, "sessionToken")) == null) {
                throw new ApiError(SESSION_NOT_FOUND, "The session was not found.");
            }
            return "";
        }
        Account me = session(p);
        switch (command) {
        case "Authentication/ChangePassword": {
            Account account = findAccount(required(p, "appKey"), required(p, "userName"));
            if (account != me || !me.password.equals(required(p, "oldPassword"))) {
                throw new ApiError(INVALID_USER_NAME_OR_PASSWORD, "The user name or password is not valid.");
            }
            me.password = required(p, "newPassword");
            return "";
        }
        case "Authentication/SetChildAccountPassword": {
            Account master = findAccount(required(p, "appkey"), required(p, "userName"));
            if (master != me || !me.password.equals(required(p, "password"))) {
                throw new ApiError(INVALID_USER_NAME_OR_PASSWORD, "The user name or password is not valid.");
            }
            Account child = targetAccount(me, required(p, "childusername"));
            if (child == me) {
                throw new ApiError(ACCESS_DENIED, "Not a child account.");
            }
            child.password = required(p, "childpassword");
            return "";
        }
        case "Accounting/CreateChildAccount": {
            if (me.master != null) {
                throw new ApiError(ACCESS_DENIED, "Only a master account can create child accounts.");
            }
            String userName = required(p, "userName");
            String password = required(p, "password");
            if (findAccount(me.appKey, userName) != null) {
                throw new ApiError(DUPLICATE_USER_NAME, "The user name is taken.");
            }
            required(p, "countryID");
            required(p, "emailFormat");
            Account child = new Account(me.appKey, me.appName, userName, password, me);
            setAccountInfo(child, p);
            accounts.add(child);
            return "";
        }
        case "Accounting/DeleteChildAccount": {
            Account child = targetAccount(me, required(p, "userName"));
            if (child == me) {
                throw new ApiError(ACCESS_DENIED, "Not a child account.");
            }
            accounts.remove(child);
            sessions.values().removeIf(account -> account == child);
            return "";
        }
        case "Accounting/GetAccountInfo": {
            Account account = targetAccount(me, required(p, "userName"));
            StringBuilder xml = new StringBuilder("<GetAccountInfo>").append(element("UserName", account.userName));
            for (String field : ACCOUNT_FIELDS) {
                xml.append(element(field, account.info.getOrDefault(field, "")));
            }
            return xml.append("</GetAccountInfo>").toString();
        }
        case "Accounting/SetAccountInfo":
            setAccountInfo(targetAccount(me, required(p, "userName")), p);
            return "";
        case "Accounting/GetAccountNotes":
            return element("GetAccountNotes", URLEncoder.encode(
                    targetAccount(me, required(p, "userName")).notes, StandardCharsets.UTF_8));
        case "Accounting/SetAccountNotes":
            targetAccount(me, required(p, "userName")).notes = required(p, "xmlNotes");
            return "";
        case "Accounting/GetAccountLimits": {
            StringBuilder xml = new StringBuilder();
            targetAccount(me, required(p, "userName")).limits.forEach((type, value) -> xml.append("<Limits>")
                    .append(element("Type", type)).append(element("Value", Long.toString(value))).append("</Limits>"));
            return xml.toString();
        }
        case "Accounting/SetAccountLimits": {
            Account account = targetAccount(me, required(p, "userName"));
            Map<String, Long> limits = new TreeMap<>(account.limits);
            for (Map.Entry<String, List<String>> param : p.entrySet()) {
                String name = param.getKey();
                if (name.equals("userName") || name.equals("sessionToken")) {
                    continue;
                }
                if (!LIMIT_FEATURES.contains(name)) {
                    throw new ApiError(INVALID_PARAMETER, "Unknown limit " + name + ".");
                }
                String value = param.getValue().get(0);
                if (value.isEmpty()) {
                    limits.remove(name);
                } else {
                    limits.put(name, parseLong(name, value));
                }
            }
            account.limits.clear();
            account.limits.putAll(limits);
            return "";
        }
        case "Accounting/GetAccountUsage": {
            Account account = targetAccount(me, required(p, "userName"));
            return usage("StorageAmount", account.stored()) + usage("UploadBandwidthAmount", account.uploaded)
                    + usage("DownloadBandwidthAmount", account.downloaded);
        }
        case "IMFS/ListFolder":
            return listFolder(folder(me, required(p, "folderPath")), p);
        case "IMFS/CreateFolders":
            for (String path : all(p, "folderPath")) {
                Location location = locate(me, path);
                if (location.node != null) {
                    throw new ApiError(FOLDER_ALREADY_EXISTS, "The folder " + path + " already exists.");
                }
                add(location.parent, new Node(location.name, false, location.account, nodeSequence++));
            }
            return "";
        case "IMFS/DeleteFolders":
            for (String path : all(p, "folderPath")) {
                Node folder = folder(me, path);
                if (folder.parent == null) {
                    throw new ApiError(INVALID_PATH, "The root folder can't be deleted.");
                }
                folder.parent.children.remove(folder.name);
            }
            return "";
        case "IMFS/DeleteFiles":
            for (String path : all(p, "filePath")) {
                Node file = file(me, path);
                file.parent.children.remove(file.name);
            }
            return "";
        case "IMFS/CopyFolders":
        case "IMFS/MoveFolders":
        case "IMFS/CopyFiles":
        case "IMFS/MoveFiles": {
            boolean isFiles = command.endsWith("Files");
            Node destination = folder(me, required(p, "destFolderPath"));
            for (String path : all(p, isFiles ? "srcFilePath" : "srcFolderPath")) {
                Node source = isFiles ? file(me, path) : folder(me, path);
                for (Node above = destination; above != null; above = above.parent) {
                    if (above == source) {
                        throw new ApiError(INVALID_PATH, "A folder can't go into itself.");
                    }
                }
                if (destination.children.containsKey(source.name)) {
                    throw new ApiError(ALREADY_EXISTS, "The destination already holds " + source.name + ".");
                }
                Node moved = source;
                if (command.startsWith("IMFS/Copy")) {
                    moved = copy(source);
                } else {
                    source.parent.children.remove(source.name);
                }
                moved.setOwner(destination.owner);
                add(destination, moved);
            }
            return "";
        }
        case "IMFS/RenameFolder":
            rename(folder(me, required(p, "folderPath")), required(p, "newFolderName"));
            return "";
        case "IMFS/RenameFile":
            rename(file(me, required(p, "filePath")), required(p, "newFileName"));
            return "";
        case "IMFS/GetStorageNode":
        case "IMFS/GetStorageNodeExtended": {
            UploadToken upload = new UploadToken();
            upload.account = me;
            parseLong("sizeBytes", required(p, "sizeBytes"));
            if (command.endsWith("Extended")) {
                folder(me, required(p, "destFolderPath"));
                upload.overwrite = Boolean.parseBoolean(required(p, "fileOverwrite"));
                if (Boolean.parseBoolean(required(p, "ipRestricted"))) {
                    upload.restrictedIP = optional(p, "consumerIP", clientIP(exchange));
                }
                upload.firstByteExpiration = (int) parseLong("firstByteExpiration", optional(p, "firstByteExpiration", "0"));
                upload.lastByteExpiration = (int) parseLong("lastByteExpiration", optional(p, "lastByteExpiration", "0"));
            }
            String token = randomToken(40);
            uploadTokens.put(token, upload);
            return "<GetStorageNode>" + element("UploadHost", host(exchange).replaceFirst(":\\d+$", ""))
                    + element("UploadToken", token) + "</GetStorageNode>";
        }
        case "IMFS/Sideload": {
            Location location = locate(me, required(p, "destFilePath"));
            if (location.node != null && !location.node.isFile) {
                throw new ApiError(ALREADY_EXISTS, "A folder has that name.");
            }
            putFile(location, sideloaded);
            return "";
        }
        case "IMFS/GetOptimalURLs": {
            long expiration = parseLong("expiration", required(p, "expiration"));
            boolean isRestricted = Boolean.parseBoolean(required(p, "IPrestricted"));
            StringBuilder xml = new StringBuilder();
            for (String path : all(p, "filePath")) {
                Node file = file(me, path);
                DownloadToken download = new DownloadToken();
                download.account = me;
                download.path = file.path();
                download.expires = (expiration <= 0) ? 0 : System.currentTimeMillis() + expiration * 1000;
                if (isRestricted) {
                    download.restrictedIP = optional(p, "consumerIP", clientIP(exchange));
                }
                String token = randomToken(8) + "~" + randomToken(10) + "~" + randomToken(8) + "~" + randomToken(10)
                        + "~" + randomToken(7);
                downloadTokens.put(token, download);
                xml.append("<Download>").append(element("DownloadURL", "http://" + host(exchange) + "/" + token
                        + encodePath(download.path.substring(1)))).append("</Download>");
            }
            return xml.toString();
        }
        case "IMFS/SearchFileSystem": {
            Account account = targetAccount(me, required(p, "userName"));
            String term = optional(p, "searchTerm", "").toLowerCase(Locale.ROOT);
            long minDate = parseDate(required(p, "minCreatedDate"));
            long maxDate = parseDate(required(p, "maxCreatedDate"));
            long minSize = parseLong("minFileSize", required(p, "minFileSize"));
            long maxSize = parseLong("maxFileSize", required(p, "maxFileSize"));
            String fileType = optional(p, "fileType", null);
            return searchResults(descendants(account.root, node -> {
                long created = node.created / 1000 * 1000;
                long size = node.isFile ? node.data.length : 0;
                return node.name.toLowerCase(Locale.ROOT).contains(term) && created >= minDate && created <= maxDate
                        && size >= minSize && size <= maxSize
                        && (fileType == null || (node.isFile && fileType.equals(fileType(node))));
            }), p);
        }
        case "Metadata/SearchMetadata": {
            Account account = targetAccount(me, required(p, "username"));
            String key = required(p, "searchKey");
            String term = optional(p, "searchTerm", "").toLowerCase(Locale.ROOT);
            return searchResults(descendants(account.root, node -> node.metadata.containsKey(key)
                    && node.metadata.get(key).toLowerCase(Locale.ROOT).contains(term)), p);
        }
        case "Metadata/SearchTags": {
            Account account = targetAccount(me, required(p, "username"));
            String term = required(p, "searchTerm").toLowerCase(Locale.ROOT);
            return searchResults(descendants(account.root,
                    node -> node.tags.stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains(term))), p);
        }
        case "Metadata/SetMetadata": {
            Node node = item(me, required(p, "path"));
            for (String entry : all(p, "metadata")) {
                int colon = entry.indexOf(':');
                if (colon <= 0) {
                    throw new ApiError(INVALID_PARAMETER, "Metadata must be Type:Value.");
                }
                node.metadata.put(entry.substring(0, colon), entry.substring(colon + 1));
            }
            return "";
        }
        case "Metadata/GetMetadata":
            return metadataXml(item(me, required(p, "path")));
        case "Metadata/DeleteMetadata": {
            Node node = item(me, required(p, "path"));
            for (String type : all(p, "metadata")) {
                if (node.metadata.remove(type) == null) {
                    throw new ApiError(METADATA_DOES_NOT_EXIST, "No metadata of type " + type + ".");
                }
            }
            return "";
        }
        case "Metadata/DeleteAllMetadata":
            item(me, required(p, "path")).metadata.clear();
            return "";
        case "Metadata/SetTags": {
            Node node = item(me, required(p, "path"));
            node.tags.clear();
            node.tags.addAll(p.getOrDefault("tag", List.of()));
            return "";
        }
        case "Metadata/GetTags":
            return tagsXml(item(me, required(p, "path")));
        case "Metadata/DeleteAllTags":
            item(me, required(p, "path")).tags.clear();
            return "";
        case "Sharing/CreateHostedItem": {
            Node node = item(me, required(p, "sharePath"));
            if (node.hosted) {
                throw new ApiError(ITEM_ALREADY_SHARED, "The item is already shared.");
            }
            node.hosted = true;
            return "";
        }
        case "Sharing/RemoveHostedItem": {
            Node node = item(me, required(p, "sharePath"));
            if (!node.hosted) {
                throw new ApiError(PATH_NOT_SHARED, "The item is not shared.");
            }
            node.hosted = false;
            return "";
        }
        case "Sharing/ListHostedItems": {
            StringBuilder xml = new StringBuilder();
            for (Node node : page(descendants(me.root, node -> node.hosted), p)) {
                xml.append("<HostedItem>").append(element("IsFile", Boolean.toString(node.isFile)))
                        .append(element("SharePath", node.path())).append("</HostedItem>");
            }
            return xml.toString();
        }
        case "Image/Resize":
            resize(me, p);
            return "";
        case "Audio/Transcode":
        case "Video/Transcode":
        case "Video/PresetTranscode":
            transcode(me, command, p);
            return "";
        default:
            throw new ApiError(INVALID_PARAMETER, "Unknown command " + command + ".");
        }
    }

    // ------------------------------------------------------------- accounts

    private Account session(Map<String, List<String>> p) throws ApiError {
        Account account = sessions.get(optional(p, "sessionToken", ""));
        if (account == null) {
            throw new ApiError(SESSION_NOT_FOUND, "The session was not found.");
        }
        return account;
    }

    private Account findAccount(String appKey, String userName) {
        for (Account account : accounts) {
            if (account.appKey.equals(appKey) && account.userName.equalsIgnoreCase(userName)) {
                return account;
            }
        }
        return null;
    }

    /** The named account, which must be the session's own or one of its children. */
    private Account targetAccount(Account me, String userName) throws ApiError {
        Account account = findAccount(me.appKey, userName);
        if (account == null) {
            throw new ApiError(USER_NAME_NOT_FOUND, "No user " + userName + ".");
        }
        if (account != me && account.master != me) {
            throw new ApiError(ACCESS_DENIED, "The session may not act on " + userName + ".");
        }
        return account;
    }

    private static void setAccountInfo(Account account, Map<String, List<String>> p) throws ApiError {
        for (Map.Entry<String, List<String>> param : p.entrySet()) {
            String name = param.getKey().equals("zipCode") ? "PostalCode"
                    : Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            String value = param.getValue().get(0);
            if (!ACCOUNT_FIELDS.contains(name) || value.isEmpty()) {
                continue;
            }
            if (name.equals("EmailFormat") && !value.equals("text") && !value.equals("html")) {
                throw new ApiError(INVALID_PARAMETER, "emailFormat must be text or html.");
            }
            if (name.equals("CountryID")) {
                parseLong("countryID", value);
            }
            account.info.put(name, value);
        }
    }

    private static String usage(String type, long amount) {
        return "<GetUsage>" + element("Type", type) + element("Amount", Long.toString(amount)) + "</GetUsage>";
    }

    // ----------------------------------------------------------------- tree

    /**
     * Resolves a path: "//appName/userName/a/b" is absolute, any other path is relative to the
     * session user's root. Empty segments collapse. A master account may address its children.
     */
    private Location locate(Account me, String path) throws ApiError {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        Location location = new Location();
        location.account = me;
        if (path.startsWith("//")) {
            if (segments.size() < 2 || !segments.get(0).equals(me.appName)) {
                throw new ApiError(ACCESS_DENIED, "The session may not use " + path + ".");
            }
            location.account = targetAccount(me, segments.get(1));
            segments = segments.subList(2, segments.size());
        }
        Node folder = location.account.root;
        for (int idx = 0; idx < segments.size() - 1; idx++) {
            folder = folder.children.get(segments.get(idx));
            if (folder == null || folder.isFile) {
                throw new ApiError(PATH_NOT_FOUND, "The path " + path + " was not found.");
            }
        }
        if (segments.isEmpty()) {
            location.name = "";
            location.node = folder;
        } else {
            location.parent = folder;
            location.name = segments.get(segments.size() - 1);
            location.node = folder.children.get(location.name);
        }
        return location;
    }

    private Node item(Account me, String path) throws ApiError {
        Node node = locate(me, path).node;
        if (node == null) {
            throw new ApiError(PATH_NOT_FOUND, "The path " + path + " was not found.");
        }
        return node;
    }

    private Node folder(Account me, String path) throws ApiError {
        Node node = locate(me, path).node;
        if (node == null || node.isFile) {
            throw new ApiError(FOLDER_NOT_FOUND, "The folder " + path + " was not found.");
        }
        return node;
    }

    private Node file(Account me, String path) throws ApiError {
        Node node = locate(me, path).node;
        if (node == null || !node.isFile) {
            throw new ApiError(FILE_NOT_FOUND, "The file " + path + " was not found.");
        }
        return node;
    }

    private static void add(Node folder, Node child) {
        child.parent = folder;
        folder.children.put(child.name, child);
    }

    private Node copy(Node source) {
        Node copy = new Node(source.name, source.isFile, source.owner, nodeSequence++);
        copy.data = source.data;
        copy.metadata.putAll(source.metadata);
        copy.tags.addAll(source.tags);
        for (Node child : source.children.values()) {
            add(copy, copy(child));
        }
        return copy;
    }

    private static void rename(Node node, String newName) throws ApiError {
        if (node.parent == null) {
            throw new ApiError(INVALID_PATH, "The root folder can't be renamed.");
        }
        if (newName.isEmpty() || newName.contains("/")) {
            throw new ApiError(INVALID_NAME_CHARACTER, "The name " + newName + " is not valid.");
        }
        if (node.parent.children.containsKey(newName)) {
            throw new ApiError(ALREADY_EXISTS, "The name " + newName + " is taken.");
        }
        node.parent.children.remove(node.name);
        node.name = newName;
        node.parent.children.put(newName, node);
    }

    /** Stores the bytes as a file at the location, within the account's storage limit. */
    private void putFile(Location location, byte[] data) throws ApiError {
        if (location.parent == null) {
            throw new ApiError(INVALID_PATH, "A file needs a name.");
        }
        long replaced = (location.node != null && location.node.isFile) ? location.node.data.length : 0;
        checkStorage(location.account, data.length - replaced);
        Node file = new Node(location.name, true, location.account, nodeSequence++);
        file.data = data;
        add(location.parent, file);
    }

    private static void checkStorage(Account account, long growth) throws ApiError {
        Long limit = account.limits.get("StorageAmount");
        if (limit != null && account.stored() + growth > limit) {
            throw new ApiError(STORAGE_LIMIT_EXCEEDED, "The storage limit would be exceeded.");
        }
    }

    /** The items below the folder that pass the test, each before its own children. */
    private static List<Node> descendants(Node folder, Predicate<Node> test) {
        List<Node> nodes = new ArrayList<>();
        for (Node child : folder.children.values()) {
            if (test.test(child)) {
                nodes.add(child);
            }
            nodes.addAll(descendants(child, test));
        }
        return nodes;
    }

    private String listFolder(Node folder, Map<String, List<String>> p) throws ApiError {
        String sortCode = optional(p, "sortCode", "name");
        Comparator<Node> order;
        switch (sortCode) {
        case "name":
            order = Comparator.comparing(node -> node.name.toLowerCase(Locale.ROOT));
            break;
        case "createdDate":
            order = Comparator.comparingLong(node -> node.sequence);
            break;
        case "sizeBytes":
            order = Comparator.comparingLong(Node::size);
            break;
        case "fileType":
            order = Comparator.comparing(node -> node.isFile ? fileType(node) : "");
            break;
        default:
            throw new ApiError(INVALID_PARAMETER, "Unknown sort code " + sortCode + ".");
        }
        order = order.thenComparing(node -> node.name);
        if (Boolean.parseBoolean(optional(p, "sortDescending", "false"))) {
            order = order.reversed();
        }
        List<Node> folders = new ArrayList<>();
        List<Node> files = new ArrayList<>();
        for (Node child : folder.children.values()) {
            (child.isFile ? files : folders).add(child);
        }
        folders.sort(order);
        files.sort(order);
        List<Node> all = new ArrayList<>(folders);
        all.addAll(files);
        List<Node> page = page(all, p);
        StringBuilder items = new StringBuilder();
        int pageFolders = 0;
        for (Node node : page) {
            if (!node.isFile) {
                pageFolders++;
            }
            items.append(itemXml(node));
        }
        return "<ListFolder>" + element("TotalFolderCount", Integer.toString(folders.size()))
                + element("TotalFileCount", Integer.toString(files.size()))
                + element("PageFolderCount", Integer.toString(pageFolders))
                + element("PageFileCount", Integer.toString(page.size() - pageFolders)) + items + "</ListFolder>";
    }

    private static List<Node> page(List<Node> nodes, Map<String, List<String>> p) throws ApiError {
        long number = parseLong("pageNumber", required(p, "pageNumber"));
        long size = parseLong("pageSize", required(p, "pageSize"));
        if (number < 1 || size < 1) {
            throw new ApiError(INVALID_PARAMETER, "Pages are counted from 1 and hold at least one item.");
        }
        int from = (int) Math.min(nodes.size(), (number - 1) * size);
        return nodes.subList(from, (int) Math.min(nodes.size(), from + size));
    }

    private static String itemXml(Node node) {
        String common = element("Name", node.name) + element("Path", node.path()) + element("CreatedDate", date(node))
                + "<Metadata>" + metadataXml(node) + "</Metadata><FileTags>" + tagsXml(node) + "</FileTags>";
        if (node.isFile) {
            return "<File>" + common + element("SizeBytes", Integer.toString(node.data.length)) + "</File>";
        }
        long folders = node.children.values().stream().filter(child -> !child.isFile).count();
        return "<Folder>" + common + element("FolderCount", Long.toString(folders))
                + element("FileCount", Long.toString(node.children.size() - folders)) + "</Folder>";
    }

    private static String metadataXml(Node node) {
        StringBuilder xml = new StringBuilder();
        node.metadata.forEach((type, value) -> xml.append("<Metadata>").append(element("Type", type))
                .append(element("Value", value)).append("</Metadata>"));
        return xml.toString();
    }

    private static String tagsXml(Node node) {
        StringBuilder xml = new StringBuilder();
        node.tags.forEach(tag -> xml.append(element("Tag", tag)));
        return xml.toString();
    }

    private static String searchResults(List<Node> found, Map<String, List<String>> p) throws ApiError {
        long max = parseLong("maxResults", required(p, "maxResults"));
        List<Node> items = found.subList(0, (int) Math.min(found.size(), Math.max(0, max)));
        StringBuilder xml = new StringBuilder("<SearchResults>")
                .append(element("SearchCount", Integer.toString(items.size())));
        for (Node node : items) {
            xml.append("<Item>").append(element("ItemPath", node.path())).append(element("ItemName", node.name))
                    .append(element("CreatedDate", date(node)))
                    .append(element("SizeBytes", Long.toString(node.isFile ? node.data.length : 0)))
                    .append(element("FileType", node.isFile ? fileType(node) : "Unassigned"))
                    .append(element("IsFile", Boolean.toString(node.isFile))).append("</Item>");
        }
        return xml.append("</SearchResults>").toString();
    }

    /** The file type named by a file's extension, as a FileType name. */
    static String fileType(Node file) {
        String name = file.name.toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String[][] types = {
            { "Image", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff" },
            { "Video", "mp4", "avi", "mov", "wmv", "flv", "mkv", "mpg", "mpeg", "3gp", "webm" },
            { "Audio", "mp3", "wav", "aac", "ogg", "flac", "wma", "m4a", "aiff" },
            { "Document", "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "csv", "xml", "html" },
            { "Executable", "exe", "msi", "bat", "sh", "dll" },
            { "Archive", "zip", "tar", "gz", "tgz", "rar", "7z", "bz2" },
            { "VideoPlaylist", "m3u8" },
            { "AudioPlaylist", "m3u", "pls" } };
        for (String[] type : types) {
            if (name.contains(".") && Arrays.asList(type).subList(1, type.length).contains(extension)) {
                return type[0];
            }
        }
        return "Unassigned";
    }

    // --------------------------------------------------------- processing

    private void resize(Account me, Map<String, List<String>> p) throws ApiError {
        Node source = file(me, required(p, "srcFilePath"));
        long width = parseLong("width", required(p, "width"));
        long height = parseLong("height", required(p, "height"));
        if (width < 1 || height < 1 || width > 10000 || height > 10000) {
            throw new ApiError(INVALID_IMAGE_DIMENSIONS, "The width and height must be 1 to 10000.");
        }
        Location destination = locate(me, required(p, "destFilePath"));
        String format = destination.name.substring(destination.name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(source.data));
            if (image == null) {
                throw new ApiError(INVALID_IMAGE, "The source is not an image.");
            }
            boolean hasAlpha = format.equals("png") || format.equals("gif");
            BufferedImage scaled = new BufferedImage((int) width, (int) height,
                    hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.drawImage(image, 0, 0, (int) width, (int) height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!destination.name.contains(".") || !ImageIO.write(scaled, format, out)) {
                throw new ApiError(INVALID_IMAGE_FORMAT, "No image format is named by " + destination.name + ".");
            }
            putFile(destination, out.toByteArray());
        } catch (IOException ex) {
            throw new ApiError(INVALID_IMAGE, "The image could not be read: " + ex.getMessage());
        }
    }

    /**
     * STAND-IN for a media transcoder: it checks the request and stores the source bytes
     * unchanged at the destination, so the caller can see where the result went.
     */
    private void transcode(Account me, String command, Map<String, List<String>> p) throws ApiError {
        Node source = file(me, required(p, "srcFilePath"));
        Location destination = locate(me, required(p, "destFilePath"));
        boolean isPreset = command.equals("Video/PresetTranscode");
        if (isPreset && !PRESETS.contains(required(p, "Preset"))) {
            throw new ApiError(PRESET_NOT_FOUND, "No preset " + required(p, "Preset") + ".");
        }
        Set<String> options = command.startsWith("Audio/") ? AUDIO_OPTIONS : VIDEO_OPTIONS;
        for (String name : p.keySet()) {
            if (!options.contains(name) && !Set.of("srcFilePath", "destFilePath", "callbackURL", "sessionToken")
                    .contains(name) && !(isPreset && name.equals("Preset"))) {
                throw new ApiError(INVALID_PARAMETER, "Unknown option " + name + ".");
            }
        }
        putFile(destination, source.data);
    }

    private static byte[] fetch(String targetURL) throws ApiError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(targetURL).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new ApiError(SIDELOAD_ERROR, "The URL answered " + connection.getResponseCode() + ".");
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException ex) {
            throw new ApiError(SIDELOAD_ERROR, "The URL could not be fetched: " + ex.getMessage());
        }
    }

    // ---------------------------------------------------------------- upload

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            synchronized (this) {
                uploadPart(exchange, query, body);
            }
            respond(exchange, "");
        } catch (ApiError error) {
            respondError(exchange, error);
        }
    }

    /**
     * Takes one part: a multipart/form-data body whose part "uploadFile" names the remote file path
     * and carries a "Content-Range: first-last/total" header. The file appears once all bytes are in.
     */
    private void uploadPart(HttpExchange exchange, Map<String, List<String>> query, byte[] body) throws ApiError {
        UploadToken upload = uploadTokens.get(optional(query, "uploadToken", ""));
        if (upload == null) {
            throw new ApiError(INVALID_ACCESS_TOKEN, "The upload token is not valid.");
        }
        long now = System.currentTimeMillis();
        if ((upload.firstByteExpiration > 0 && !upload.started && now > upload.created + upload.firstByteExpiration * 1000L)
                || (upload.lastByteExpiration > 0 && now > upload.created + upload.lastByteExpiration * 1000L)) {
            throw new ApiError(EXPIRED_ACCESS_TOKEN, "The upload token has expired.");
        }
        if (upload.restrictedIP != null && !upload.restrictedIP.equals(clientIP(exchange))) {
            throw new ApiError(RESTRICTED_IP_ADDRESS, "The upload token is restricted to another address.");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = (contentType == null) ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new ApiError(INVALID_UPLOAD_REQUEST, "The body is not multipart/form-data.");
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int headersStart = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length;
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
        int dataEnd = lastIndexOf(body, delimiter);
        if (headersStart < delimiter.length || headersEnd < 0 || dataEnd < headersEnd + 4) {
            throw new ApiError(INVALID_UPLOAD_REQUEST, "The multipart body is not complete.");
        }
        byte[] data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
        String fileName = null;
        long first = 0, last = data.length - 1L, total = data.length;
        for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8)
                .split("\r\n")) {
            String lower = header.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:") && lower.contains("name=\"uploadfile\"")) {
                int at = header.indexOf("filename=\"") + 10;
                fileName = (at < 10) ? null : header.substring(at, header.indexOf('"', at));
            } else if (lower.startsWith("content-range:")) {
                String[] range = header.substring(14).trim().replaceFirst("^bytes ", "").split("[-/]");
                first = parseLong("Content-Range", range[0]);
                last = parseLong("Content-Range", range[1]);
                total = parseLong("Content-Range", range[2]);
            }
        }
        if (fileName == null || fileName.isEmpty()) {
            throw new ApiError(MISSING_REQUIRED_PARAMETER, "The part uploadFile with a filename is missing.");
        }
        if (!fileName.contains("/")) {
            fileName = optional(query, "destFolderPath", "/") + "/" + fileName;
        }
        Location location = locate(upload.account, fileName);
        if (location.parent == null) {
            throw new ApiError(INVALID_PATH, "A file needs a name.");
        }
        if (location.node != null && (!location.node.isFile || !upload.overwrite)) {
            throw new ApiError(ALREADY_EXISTS, "The file " + fileName + " already exists.");
        }
        String key = location.parent.path() + "/" + location.name;
        byte[] content = upload.pendingData.get(key);
        long received = upload.pendingReceived.getOrDefault(key, 0L);
        boolean rangeOverwrite = Boolean.parseBoolean(optional(query, "rangeOverwrite", "false"));
        if (total > Integer.MAX_VALUE || last - first + 1 != data.length || last >= total
                || (content != null && content.length != total)
                || first > received || (!rangeOverwrite && first != received)) {
            throw new ApiError(INVALID_UPLOAD_REQUEST, "The range " + first + "-" + last + "/" + total
                    + " does not follow the " + received + " bytes received.");
        }
        if (content == null) {
            checkStorage(location.account, total - (location.node == null ? 0 : location.node.data.length));
            content = new byte[(int) total];
            upload.pendingData.put(key, content);
        }
        System.arraycopy(data, 0, content, (int) first, data.length);
        received = Math.max(received, last + 1);
        upload.pendingReceived.put(key, received);
        upload.started = true;
        location.account.uploaded += data.length;
        if (received == total) {
            upload.pendingData.remove(key);
            upload.pendingReceived.remove(key);
            Node file = new Node(location.name, true, location.account, nodeSequence++);
            file.data = content;
            add(location.parent, file);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int idx = Math.max(0, from); idx <= data.length - pattern.length; idx++) {
            if (Arrays.equals(data, idx, idx + pattern.length, pattern, 0, pattern.length)) {
                return idx;
            }
        }
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] pattern) {
        for (int idx = data.length - pattern.length; idx >= 0; idx--) {
            if (Arrays.equals(data, idx, idx + pattern.length, pattern, 0, pattern.length)) {
                return idx;
            }
        }
        return -1;
    }

    // -------------------------------------------------------------- download

    /**
     * GET /token/appName/userName/path with a download token, or /appName/userName/path while the
     * file or a folder above it is hosted. A Range header gives 206 with Content-Range.
     */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Node file;
        synchronized (this) {
            file = downloadable(exchange, path);
        }
        if (file == null) {
            sendStatus(exchange, path.matches("/" + TOKEN_PATTERN + "/.*") ? 403 : 404);
            return;
        }
        byte[] data = file.data;
        long first = 0, last = data.length - 1L;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring(6).split("-", -1);
            first = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                last = Math.min(last, Long.parseLong(bounds[1]));
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                sendStatus(exchange, 416);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        }
        int length = (int) (last - first + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, (int) first, length);
        }
        synchronized (this) {
            file.owner.downloaded += length;
        }
    }

    /** The file a GET names, or null when it is not there or may not be served. */
    private Node downloadable(HttpExchange exchange, String path) {
        try {
            if (path.matches("/" + TOKEN_PATTERN + "/.*")) {
                String token = path.substring(1, path.indexOf('/', 1));
                DownloadToken download = downloadTokens.get(token);
                if (download == null || (download.expires != 0 && System.currentTimeMillis() > download.expires)
                        || (download.restrictedIP != null && !download.restrictedIP.equals(clientIP(exchange)))
                        || !path.substring(token.length() + 1).equals(download.path.substring(1))) {
                    return null;
                }
                return file(download.account, download.path);
            }
            String[] segments = path.split("/", 4);
            Account owner = null;
            for (Account account : accounts) {
                if (segments.length == 4 && account.appName.equals(segments[1])
                        && account.userName.equalsIgnoreCase(segments[2])) {
                    owner = account;
                }
            }
            Node file = (owner == null) ? null : file(owner, "/" + segments[3]);
            return (file != null && file.isHosted()) ? file : null;
        } catch (ApiError ex) {
            return null;
        }
    }

    // --------------------------------------------------------------- helpers

    private static String required(Map<String, List<String>> p, String name) throws ApiError {
        List<String> values = p.get(name);
        if (values == null || values.get(0).isEmpty()) {
            throw new ApiError(MISSING_REQUIRED_PARAMETER, "The parameter " + name + " is required.");
        }
        return values.get(0);
    }

    private static String optional(Map<String, List<String>> p, String name, String fallback) {
        List<String> values = p.get(name);
        return (values == null || values.get(0).isEmpty()) ? fallback : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> p, String name) throws ApiError {
        required(p, name);
        return p.get(name);
    }

    private static long parseLong(String name, String value) throws ApiError {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            throw new ApiError(INVALID_PARAMETER, "The parameter " + name + " must be a number.");
        }
    }

    private static long parseDate(String value) throws ApiError {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH).parse(value).getTime();
        } catch (ParseException ex) {
            throw new ApiError(INVALID_PARAMETER, "The date " + value + " is not yyyy-MM-dd HH:mm:ssZ.");
        }
    }

    private static String date(Node node) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(node.created));
    }

    private String randomToken(int length) {
        StringBuilder token = new StringBuilder();
        for (int idx = 0; idx < length; idx++) {
            token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    private static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                encoded.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return encoded.toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">";
    }
}
