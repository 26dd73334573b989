/*
 * STAND-IN for the commander server (the server that commands devices). The real server is not
 * rebuilt; this plain HTTPS server lets the app's code run against 127.0.0.1. Test code only: it is
 * compiled from stubs/commander (a test source root) and never packaged into the app.
 *
 * TLS: the key pair "commander" in a PKCS12 keystore (password "changeit") that the build makes with
 * keytool (target/commander/commander.p12, or the path in system property commander.keystore). The
 * self-signed certificate is its own CA: caCertificatePem(), sslContext(), sslSocketFactory(). The server
 * uses the first TLS provider; under Robolectric start it inside the test (or @Before), after Robolectric
 * has put Conscrypt first: a JDK TLS server made earlier fails once Conscrypt is ahead of it.
 *
 * Every request is recorded (received(), and one JSON line per request appended to received.jsonl in
 * the data folder; the file is emptied at start). Endpoints (POST, JSON body, JSON answer, HTTP 200
 * unless said) are under /commander/api/v1/:
 *   device/health            -> {"status":1,"serverDevicePublicKey":Base64(X.509 DER of an RSA 2048 key made at start)}
 *   device/certificate       -> the CA certificate as PEM text; 404 when the data folder holds "certificate.refused"
 *   device/commands/pending  -> {"status":1,"commands":[...]} the entries of commands.json not yet handed out this run
 *   getDeviceUsers           -> {"status":1,"deviceUserWSVOV2s":[users of users.json asked in "deviceUserIds"; all when empty]}
 *   device/user/groups       -> {"status":1,"deviceUserGroups":[groups of groups.json asked in "deviceUserGroupIds"; all when empty]}
 *                               both answer {"status":0,"message":...} when an asked id is unknown
 *   getDataSets {"setId"}    -> {"status":1,"dataSets":[{"setId","id","manifestContent":Base64(manifest XML)}]}
 *   getDataInfo {"dataSetId"}-> {"status":1,"dataInfo":[{"id","dataSetId","name","type","checksum","availableSegment"}]}
 *   getDataBlock {"dataSetId","dataInfoId","segmentId"} -> {"status":1,"apiAvailableDataBlock":{"dataSetId",
 *                               "dataInfoId","segmentId","availableSegment","checksum":MD5 hex of the bytes,"segmentContent":Base64}}
 *   passthoughLDAP {"userId","passWord":RSA-encrypted} -> {"status":1} or {"status":0,"description":...} from ldap.json
 *   device/user/credential/update {"userId","currentPassword","newPassword" (RSA-encrypted)} -> {"status":1} when
 *                               SHA-512(salt + current) equals the user's passwordCred.value in users.json (the new
 *                               hash is then written back to users.json), else {"status":0,"description":...}
 *   sendDeviceCommandAck, collectDeviceInfo, collectDeviceUser, device/user/groups/collect, system/logs/update,
 *   device/reset, lockDeviceUser -> {"status":1}.   Any other path: 404.
 *
 * Data files (plain JSON, read at each request so a test may rewrite them at any time; write them whole):
 *   commands.json  [{"transactionId":"t1","commandName":"CMD_UPDATE_USER","payload":{"userIds":[5]}}]
 *   users.json     [{"id":5,"name":"alice","fullName":"Alice A","userType":"LOCAL","isActive":true,"lockReason":"",
 *                    "deviceUserGroupId":1,"deviceUserCredentialsVO":{"passwordCred":{"salt":"s1","value":
 *                    "<SHA-512 hex of salt+password>","mustChangePasswordFlag":"0","updateDate":"<epoch ms>"},
 *                    "biometricsCred":{"biometricsList":[{"biometricPosition":"1","biometricData":"<Base64 template>"}]}},
 *                    "extendFieldInstanceVOs":[]}]          (passwordCred(salt, password) builds a passwordCred)
 *   groups.json    [{"id":1,"name":"staff","isActive":true,"threshold":50,"authFailureAllowed":3,
 *                    "totalAuthFailureToUserLock":5,"timeoutTime":30,"resetAfter":24,
 *                    "passwordPolicy":{"score":"50","passwordValidity":"90"},
 *                    "biometricsPolicy":{"score":"50","fingerToAuthenticate":"1","fingerToEnroll":"2"}}]
 *   ldap.json      {"jdoe":"DirectoryPass1"}   (directory account name -> password; names compared ignoring case)
 *   datasets.json  [{"setId":7,"applicationName":"PartnerConfig","blockSize":1024,"files":[{"name":"settings.json",
 *                    "source":"files/settings.json" | "content":"text" | "contentBase64":"...","savePath":"config/settings",
 *                    "saveAs":"settings.json","type":"file","id":701,"badChecksumSegments":[2]}]}]
 *                  "id" (the data info id) defaults to setId*100 + position (1-based); "source" is relative to the
 *                  data folder; "badChecksumSegments" (1-based) get a wrong checksum the first time each is asked
 *                  this run (a transient fault; asked again they come right); "manifest" (XML text) replaces
 *                  the made-up manifest. The data set id given back ("id" in dataSets) is the asked setId.
 *
 * main(args): [dataFolder [port [keystore]]], else system properties commander.data (default "commander-data"),
 * commander.port (default 0), commander.keystore. Writes "port" and "commander-ca.pem" into the data folder, runs
 * until killed.
 */
package com.fennevio.biom.commanderlink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class CommanderStandIn {

    /** One request as received: the full URI path (e.g. "/commander/api/v1/device/health"), the body, the answer code. */
    public static final class Received {
        public final String path;
        public final String body;
        public final int status;

        Received(String path, String body, int status) {
            this.path = path;
            this.body = body;
            this.status = status;
        }

        /** The body as JSON (empty object when it is not JSON). */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return status + " " + path + " " + body;
        }
    }

    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String KEY_ALIAS = "commander";
    private static final String PREFIX = "/commander/api/v1/";
    private static final List<String> RECORD_ONLY = Arrays.asList("sendDeviceCommandAck", "collectDeviceInfo",
            "collectDeviceUser", "device/user/groups/collect", "system/logs/update", "device/reset", "lockDeviceUser");

    private final Path dataFolder;
    private final Certificate certificate;
    private final SSLContext serverContext;
    private final KeyPair deviceKeys;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> handedOut = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> badChecksumGiven = Collections.synchronizedSet(new HashSet<>());
    private HttpsServer server;
    private ExecutorService executor;

    private CommanderStandIn(Path dataFolder, Path keystore) throws Exception {
        this.dataFolder = dataFolder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (!Files.isRegularFile(keystore)) {
            throw new IllegalStateException("commander keystore missing: " + keystore.toAbsolutePath()
                    + " (made by 'mvn generate-test-resources')");
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        certificate = ks.getCertificate(KEY_ALIAS);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        // the first TLS provider (Conscrypt under Robolectric): the JDK's SunJSSE fails to start its
        // engine once Conscrypt is ahead of it ("unhandled field class ECFieldF2m")
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        serverContext.createSSLEngine(); // initialise the provider's TLS classes now, with today's provider list
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        deviceKeys = kpg.generateKeyPair();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the keystore of system property commander.keystore. */
    public static CommanderStandIn start(Path dataFolder, int port) throws Exception {
        return start(dataFolder, port, Paths.get(System.getProperty("commander.keystore", "target/commander/commander.p12")));
    }

    public static CommanderStandIn start(Path dataFolder, int port, Path keystore) throws Exception {
        Files.createDirectories(dataFolder);
        Files.deleteIfExists(dataFolder.resolve("received.jsonl"));
        CommanderStandIn s = new CommanderStandIn(dataFolder, keystore);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(s.serverContext));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "commander-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app saves: "127.0.0.1:<port>/commander". */
    public String address() {
        return "127.0.0.1:" + port() + "/commander";
    }

    public Path dataFolder() {
        return dataFolder;
    }

    public String caCertificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A client SSLContext that trusts the stand-in's certificate (and nothing else). */
    public SSLContext sslContext() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(KEY_ALIAS, certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslContext().getSocketFactory();
    }

    /** Base64 of the X.509/DER public key handed out by device/health. */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(deviceKeys.getPublic().getEncoded());
    }

    /** Every request received since start, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests whose path ends with the given endpoint, e.g. "/api/v1/sendDeviceCommandAck". */
    public List<Received> received(String endpoint) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if (r.path.endsWith(endpoint)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Hex SHA-512 of salt followed by password (UTF-8), as the app stores and compares it. */
    public static String saltedHash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A ready-made passwordCred: salt, value, mustChangePasswordFlag "0", updateDate now (epoch ms). */
    public static JSONObject passwordCred(String salt, String password) {
        try {
            return new JSONObject().put("salt", salt).put("value", saltedHash(salt, password))
                    .put("mustChangePasswordFlag", "0").put("updateDate", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- request handling

    private static final class Answer {
        final int code;
        final String body;
        final String type;

        Answer(int code, String body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static Answer json(int code, JSONObject o) {
        return new Answer(code, o.toString(), "application/json; charset=utf-8");
    }

    private static Answer ok(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject().put("status", 1);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json(200, o);
    }

    private static Answer refuse(String key, String message) throws JSONException {
        return json(200, new JSONObject().put("status", 0).put(key, message));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Answer a;
        try {
            a = answer(path, body);
        } catch (Exception e) {
            a = new Answer(500, "{\"status\":0,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}",
                    "application/json; charset=utf-8");
        }
        record(path, body, a.code);
        byte[] bytes = a.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void record(String path, String body, int code) {
        received.add(new Received(path, body, code));
        try {
            String line = new JSONObject().put("time", System.currentTimeMillis()).put("path", path)
                    .put("body", body).put("status", code).toString() + "\n";
            Files.write(dataFolder.resolve("received.jsonl"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            System.err.println("commander stand-in: cannot append received.jsonl: " + e);
        }
    }

    private Answer answer(String path, String body) throws Exception {
        if (!path.startsWith(PREFIX)) {
            return json(404, new JSONObject().put("status", 0).put("message", "Not found"));
        }
        String endpoint = path.substring(PREFIX.length());
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) { // not JSON: answered as if the body were {}
            req = new JSONObject();
        }
        if (RECORD_ONLY.contains(endpoint)) {
            return ok();
        }
        switch (endpoint) {
            case "device/health":
                return ok("serverDevicePublicKey", publicKeyBase64());
            case "device/certificate":
                if (Files.exists(dataFolder.resolve("certificate.refused"))) {
                    return new Answer(404, "Certificate not available", "text/plain; charset=utf-8");
                }
                return new Answer(200, caCertificatePem(), "application/x-pem-file");
            case "device/commands/pending":
                return pendingCommands();
            case "getDeviceUsers":
                return byIds(readArray("users.json"), req.optJSONArray("deviceUserIds"), "deviceUserWSVOV2s", "device user");
            case "device/user/groups":
                return byIds(readArray("groups.json"), req.optJSONArray("deviceUserGroupIds"), "deviceUserGroups", "device user group");
            case "getDataSets":
                return dataSets(req);
            case "getDataInfo":
                return dataInfo(req);
            case "getDataBlock":
                return dataBlock(req);
            case "passthoughLDAP":
                return ldap(req);
            case "device/user/credential/update":
                return updatePassword(req);
            default:
                return json(404, new JSONObject().put("status", 0).put("message", "Not found"));
        }
    }

    private Answer pendingCommands() throws Exception {
        JSONArray all = readArray("commands.json");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (handedOut.add(c.optString("transactionId"))) {
                out.put(c);
            }
        }
        return ok("commands", out);
    }

    /** The entries of `all` whose "id" is asked (all of them when nothing is asked); a refusal for an unknown id. */
    private Answer byIds(JSONArray all, JSONArray ids, String key, String what) throws JSONException {
        if (ids == null || ids.length() == 0) {
            return ok(key, all);
        }
        JSONArray out = new JSONArray();
        List<String> unknown = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject found = findById(all, ids.optLong(i));
            if (found == null) {
                unknown.add(String.valueOf(ids.opt(i)));
            } else {
                out.put(found);
            }
        }
        if (!unknown.isEmpty()) {
            return refuse("message", "Unknown " + what + " id(s): " + String.join(", ", unknown));
        }
        return ok(key, out);
    }

    private static JSONObject findById(JSONArray all, long id) throws JSONException {
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.has("id") && o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- data sets

    private JSONObject dataSet(String setId) throws JSONException {
        JSONArray sets = readArray("datasets.json");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject s = sets.getJSONObject(i);
            if (s.optString("setId").equals(setId)) {
                return s;
            }
        }
        return null;
    }

    private Answer dataSets(JSONObject req) throws Exception {
        String setId = req.optString("setId");
        JSONObject set = dataSet(setId);
        if (set == null) {
            return refuse("message", "Unknown data set: " + setId);
        }
        String manifest = set.has("manifest") ? set.getString("manifest") : manifest(set);
        JSONObject entry = new JSONObject().put("setId", setId).put("id", setId)
                .put("manifestContent", Base64.getEncoder().encodeToString(manifest.getBytes(StandardCharsets.UTF_8)));
        return ok("dataSets", new JSONArray().put(entry));
    }

    /** The manifest DataSynchDBHelper reads: ApplicationInfo/ApplicationName and FileSets/File (FileName, SaveAs, SavePath). */
    private static String manifest(JSONObject set) throws JSONException {
        StringBuilder x = new StringBuilder("<Manifest><ApplicationInfo>");
        element(x, "ApplicationName", set.optString("applicationName"));
        x.append("</ApplicationInfo><FileSets>");
        JSONArray files = set.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            x.append("<File>");
            element(x, "FileName", f.optString("name"));
            element(x, "SaveAs", f.optString("saveAs", f.optString("name")));
            element(x, "SavePath", f.optString("savePath"));
            x.append("</File>");
        }
        return x.append("</FileSets></Manifest>").toString();
    }

    private static void element(StringBuilder x, String name, String value) {
        if (value != null && !value.isEmpty()) { // an empty element would parse with a null value
            x.append('<').append(name).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(name).append('>');
        }
    }

    private static String fileId(JSONObject set, JSONObject file, int index) {
        return file.has("id") ? file.optString("id") : String.valueOf(set.optLong("setId") * 100 + index + 1);
    }

    private byte[] fileBytes(JSONObject f) throws IOException {
        if (f.has("source")) {
            return Files.readAllBytes(dataFolder.resolve(f.optString("source")));
        }
        if (f.has("contentBase64")) {
            return Base64.getMimeDecoder().decode(f.optString("contentBase64"));
        }
        return f.optString("content").getBytes(StandardCharsets.UTF_8);
    }

    private static int segments(JSONObject set, byte[] bytes) {
        int size = Math.max(1, set.optInt("blockSize", 4096));
        return Math.max(1, (bytes.length + size - 1) / size);
    }

    private Answer dataInfo(JSONObject req) throws Exception {
        String setId = req.optString("dataSetId");
        JSONObject set = dataSet(setId);
        if (set == null) {
            return refuse("message", "Unknown data set: " + setId);
        }
        JSONArray out = new JSONArray();
        JSONArray files = set.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            byte[] bytes = fileBytes(f);
            out.put(new JSONObject().put("id", fileId(set, f, i)).put("dataSetId", setId).put("name", f.optString("name"))
                    .put("type", f.optString("type", "file")).put("checksum", md5(bytes))
                    .put("availableSegment", segments(set, bytes)));
        }
        return ok("dataInfo", out);
    }

    private Answer dataBlock(JSONObject req) throws Exception {
        String setId = req.optString("dataSetId");
        String infoId = req.optString("dataInfoId");
        int segment = req.optInt("segmentId");
        JSONObject set = dataSet(setId);
        JSONArray files = set == null ? null : set.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (!fileId(set, f, i).equals(infoId)) {
                continue;
            }
            byte[] bytes = fileBytes(f);
            int count = segments(set, bytes);
            if (segment < 1 || segment > count) {
                break;
            }
            int size = Math.max(1, set.optInt("blockSize", 4096));
            byte[] block = Arrays.copyOfRange(bytes, Math.min(bytes.length, (segment - 1) * size),
                    Math.min(bytes.length, segment * size));
            String checksum = md5(block);
            JSONArray bad = f.optJSONArray("badChecksumSegments");
            for (int j = 0; bad != null && j < bad.length(); j++) {
                if (bad.optInt(j) == segment && badChecksumGiven.add(setId + "/" + infoId + "/" + segment)) {
                    checksum = md5(("wrong" + checksum).getBytes(StandardCharsets.UTF_8));
                }
            }
            return ok("apiAvailableDataBlock", new JSONObject().put("dataSetId", setId).put("dataInfoId", infoId)
                    .put("segmentId", segment).put("availableSegment", count).put("checksum", checksum)
                    .put("segmentContent", Base64.getEncoder().encodeToString(block)));
        }
        return refuse("message", "Unknown data block: set " + setId + ", info " + infoId + ", segment " + segment);
    }

    // ---------------------------------------------------------------- credentials

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, deviceKeys.getPrivate());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private Answer ldap(JSONObject req) throws Exception {
        JSONObject accounts = readObject("ldap.json");
        String user = req.optString("userId");
        String expected = null;
        for (java.util.Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.equalsIgnoreCase(user)) {
                expected = accounts.optString(name);
            }
        }
        if (expected == null) {
            return refuse("description", "Unknown directory account");
        }
        String given;
        try {
            given = decrypt(req.optString("passWord"));
        } catch (Exception e) {
            return refuse("description", "Password cannot be decrypted");
        }
        return expected.equals(given) ? ok() : refuse("description", "Invalid user name or password");
    }

    private synchronized Answer updatePassword(JSONObject req) throws Exception {
        JSONArray users = readArray("users.json");
        JSONObject user = req.has("userId") ? findById(users, req.optLong("userId")) : null;
        JSONObject creds = user == null ? null : user.optJSONObject("deviceUserCredentialsVO");
        JSONObject pass = creds == null ? null : creds.optJSONObject("passwordCred");
        if (pass == null) {
            return refuse("description", "Unknown user or no password credential");
        }
        String current;
        String next;
        try {
            current = decrypt(req.optString("currentPassword"));
            next = decrypt(req.optString("newPassword"));
        } catch (Exception e) {
            return refuse("description", "Password cannot be decrypted");
        }
        String salt = pass.optString("salt");
        if (!saltedHash(salt, current).equalsIgnoreCase(pass.optString("value"))) {
            return refuse("description", "Current password is incorrect");
        }
        pass.put("value", saltedHash(salt, next)).put("mustChangePasswordFlag", "0")
                .put("updateDate", String.valueOf(System.currentTimeMillis()));
        Files.write(dataFolder.resolve("users.json"), users.toString(2).getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private JSONArray readArray(String name) throws JSONException {
        String text = readText(name);
        return text.isEmpty() ? new JSONArray() : new JSONArray(text);
    }

    private JSONObject readObject(String name) throws JSONException {
        String text = readText(name);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private String readText(String name) {
        try {
            Path p = dataFolder.resolve(name);
            return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The start command: [dataFolder [port [keystore]]] or -Dcommander.data / -Dcommander.port / -Dcommander.keystore. */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : System.getProperty("commander.data", "commander-data"));
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("commander.port", "0"));
        Path keystore = Paths.get(args.length > 2 ? args[2]
                : System.getProperty("commander.keystore", "target/commander/commander.p12"));
        CommanderStandIn s = start(data, port, keystore);
        Files.write(data.resolve("port"), String.valueOf(s.port()).getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("commander-ca.pem"), s.caCertificatePem().getBytes(StandardCharsets.US_ASCII));
        System.out.println("Commander stand-in on https://" + s.address() + " (data folder " + data.toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
