/*
 * Tests the two WEBS message beans. WebsRequestBean collects numbered packages of a request,
 * keeping the first of each number and dropping numbers beyond the expected total, then
 * composeOneWholeRequest joins them in number order into one data item. WebsReplyBean built from a
 * request sends its replies back to the request's source under its id. getReplies encrypts each
 * record's fields with the request's cipher and key, splits the records across packages, and zips
 * and base64-encodes each package with an MD5 of that text. The helpers undo this with the JDK to
 * check the results.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennevio.biom.commanderlink.bean.WebsReplyBean;
import com.fennevio.biom.commanderlink.bean.WebsRequestBean;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request joined from numbered packages; a reply split into zipped, encrypted packages. */
@RunWith(RobolectricTestRunner.class)
public class WebsBeansTest {

    /**
     * The cipher name is both written into the request and used by decrypt, so the bean and the
     * test agree on it.
     */
    private static final String AES = "AES/ECB/PKCS5Padding";
    /**
     * Sixteen ASCII characters give a 16-byte key, the size AES-128 needs.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    public void packagesGivenOutOfOrderAreJoinedInNumberOrder() throws Exception {
        WebsRequestBean request = new WebsRequestBean();
        request.getDataPayloadInfo().totalExpectPackage = 3;
        // The type as a caller has it: read from the received JSON, not an interned literal.
        String type = new JSONObject("{\"type\":\"base64\"}").getString("type");
        // addOnePackage returns true only when all expected numbers are present: here 3, 1, a
        // repeated 3 and an out-of-range 4 all return false, and 2 completes the set.
        assertFalse(request.addOnePackage(3, type, "ef"));
        assertFalse(request.addOnePackage(1, type, "ab"));
        assertFalse(request.addOnePackage(3, type, "XX")); // a repeated number keeps its first
        assertFalse(request.addOnePackage(4, type, "gh")); // beyond the expected total: dropped
        assertTrue(request.addOnePackage(2, type, "cd"));

        request.composeOneWholeRequest();

        assertEquals(1, request.getData().size());
        assertEquals("base64", request.getData().get(0).type);
        // The parts arrived as 3, 1, 2 but are joined as 1, 2, 3, giving "abcdef"; the later "XX"
        // for 3 is not used.
        assertEquals("abcdef", request.getData().get(0).content.dataBase64);
    }

    @Test
    public void largeReplyIsSplitIntoZippedPackagesOfEncryptedValues() throws Exception {
        WebsRequestBean request = new WebsRequestBean();
        request.setRequestId("req-7");
        request.getRoute().src = "bioapp";
        request.getDataPayloadInfo().packageEncrypt.encrypted = AES;
        request.getDataPayloadInfo().packageEncrypt.encryptedKey = KEY;
        WebsReplyBean reply = new WebsReplyBean(request);
        String[] prints = new String[3];
        for (int i = 0; i < 3; i++) {
            // about 0.53 MB each once encrypted: two fill the first package, the third the second
            prints[i] = new String(new char[400_000]).replace('\0', (char) ('a' + i));
            WebsReplyBean.Data item = reply.new Data();
            item.type = "biometric";
            item.content.normalData.userName = "user" + i;
            item.content.normalData.biometricData = prints[i];
            reply.addData(item);
        }

        String[] replies = reply.getReplies();

        // The three records must be split across exactly two packages.
        assertEquals(2, replies.length);
        List<JSONObject> items = new ArrayList<>();
        for (int p = 0; p < replies.length; p++) {
            JSONObject packet = new JSONObject(replies[p]);
            // The reply's dest is the request's src, and replyId is the request id.
            assertEquals("bioapp", packet.getJSONObject("route").getString("dest"));
            assertEquals("req-7", packet.getString("replyId"));
            assertEquals("true", packet.getString("hasData"));
            JSONObject info = packet.getJSONObject("dataPayloadInfo");
            // packageOrder counts from 1 and every package gives the same total of 2.
            assertEquals(p + 1, info.getInt("packageOrder"));
            assertEquals(2, info.getInt("totalExpectPackage"));
            assertEquals("zip", info.getString("dataCompression"));
            assertEquals(AES, info.getJSONObject("packageEncrypt").getString("encrypted"));
            JSONObject data = packet.getJSONObject("data");
            assertEquals("base64/xml", data.getString("type"));
            String zipped = data.getJSONObject("content").getString("DataBase64");
            // The checksum covers the base64 text as sent, not the unzipped bytes.
            assertEquals(md5Hex(zipped), info.getString("md5sum"));
            JSONArray packed = new JSONArray(unzip(zipped));
            for (int k = 0; k < packed.length(); k++) {
                items.add(packed.getJSONObject(k));
            }
        }
        // Records are collected across packages in order, so their order must match the order they
        // were added in.
        assertEquals(3, items.size());
        for (int i = 0; i < 3; i++) {
            JSONObject content = items.get(i).getJSONObject("content");
            assertEquals("biometric", items.get(i).getString("type"));
            assertEquals("user" + i, decrypt(content.getString("userName")));
            // userName and the biometric data, sent under the key "data", are each encrypted on
            // their own.
            assertEquals(prints[i], decrypt(content.getString("data")));
        }
    }

    @Test
    public void recordThatCannotBeEncryptedIsNotSent() throws Exception {
        WebsRequestBean request = new WebsRequestBean();
        // Without a key the record cannot be encrypted, yet one reply is still sent and must not
        // contain the plain user name.
        request.getDataPayloadInfo().packageEncrypt.encrypted = AES; // but no key
        WebsReplyBean reply = new WebsReplyBean(request);
        WebsReplyBean.Data item = reply.new Data();
        item.type = "user";
        item.content.normalData.userName = "alice";
        reply.addData(item);

        String[] replies = reply.getReplies();

        assertEquals(1, replies.length);
        assertFalse(replies[0], replies[0].contains("alice"));
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        // ECB mode needs no IV, so the key alone is enough to decrypt each value on its own.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String unzip(String base64) throws Exception {
        // The default Inflater expects a zlib-wrapped deflate stream, which is what the beans mean
        // by "zip".
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getDecoder().decode(base64));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            // Without this check, input that ends too early would loop forever with inflate
            // returning 0.
            if (n == 0 && inflater.needsInput()) {
                throw new AssertionError("zipped data is truncated");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        // The unzipped bytes are read as UTF-8 JSON text.
        return out.toString("UTF-8");
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes; the %032x padding puts them back, so a digest
        // starting with 0x00 still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
