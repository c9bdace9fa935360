package org.mivaza.microutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import it.aruba.cloud.AppTestBase;

/** The utility library as its callers use it. */
@RunWith(AppTestBase.Runner.class)
public class MicroUtilsTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lines", exchange -> reply(exchange, 200, "{\"a\":\n1}\n"));
        server.createContext("/echo", exchange -> {
            // The echo reply is the content type, a space, then the body, so one string checks
            // both the header and the UTF-8 body.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-type");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(exchange, 200, type + " " + body);
        });
        server.createContext("/broken", exchange -> reply(exchange, 500, "{}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is counted in bytes, not characters; the euro sign used by postJson's test
        // takes three bytes in UTF-8.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void downloadJsonJoinsTheLinesAndGivesNullForADeadUrl() throws Exception {
        // The line breaks in the reply are dropped rather than replaced with spaces.
        assertEquals("{\"a\":1}", NetUtils.downloadJson(new URL(base + "/lines")));
        server.stop(0);
        // With the server stopped the URL is unreachable, and downloadJson returns null instead of
        // throwing.
        assertNull(NetUtils.downloadJson(new URL(base + "/lines")));
    }

    @Test
    public void postJsonSendsTheObjectAndGivesNullForAFailingStatus() throws Exception {
        JSONObject body = new JSONObject().put("Name", "web-1 \u20ac");
        // The expected text shows that postJson sent Content-type application/json and the object
        // as compact JSON with the euro sign intact.
        assertEquals("application/json {\"Name\":\"web-1 \u20ac\"}", NetUtils.postJson(new URL(base + "/echo"), body));
        // Status 500 gives null even though a body came back.
        assertNull(NetUtils.postJson(new URL(base + "/broken"), body));
    }

    @Test
    public void parseJsonDateReadsTheMillisecondsAndTheOffset() {
        TimeZone saved = TimeZone.getDefault();
        // Fixing the default zone keeps the parse from depending on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals(1300000000000L, JsonDates.parseJsonDate("/Date(1300000000000)/").getTime());
            // The milliseconds are UTC; the offset does not move the instant.
            assertEquals(1300000000000L, JsonDates.parseJsonDate("/Date(1300000000000+0100)/").getTime());
            assertEquals(1300000000000L, JsonDates.parseJsonDate("/Date(1300000000000-0100)/").getTime());
            // Non-numeric milliseconds give null, and so does a number without the /Date( )
            // wrapper.
            assertNull(JsonDates.parseJsonDate("/Date(tomorrow)/"));
            assertNull(JsonDates.parseJsonDate("1300000000000"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void numbersAreFormattedWithTheirDigits() {
        Locale saved = Locale.getDefault();
        // The US locale fixes the grouping comma and decimal point that the expected strings use.
        Locale.setDefault(Locale.US);
        try {
            // formatNumber groups thousands and keeps two decimals: 1234.5 gives "1,234.50".
            assertEquals("1,234.50", StringUtils.formatNumber(1234.5));
            // With false, 2.5 stays "2.5" rather than "2.50". With true, 0.125 to two digits gives
            // "0.12", so the third digit is not rounded up here.
            assertEquals("2.5", StringUtils.formatNumberWithDigits(2.5, 2, false));
            assertEquals("0.12", StringUtils.formatNumberWithDigits(0.125, 2, true));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void encryptedMessageDecryptsBackAndAnEmptyOneGivesNothing() throws Exception {
        byte[] key = HexUtils.hexToBytes("000102030405060708090a0b0c0d0e0f");
        byte[] iv = HexUtils.hexToBytes("0f0e0d0c0b0a09080706050403020100");
        String encrypted = AesCrypto.encrypt(key, iv, "secret message");

        // Decrypting with the JDK's own AES/CBC/PKCS5Padding checks that AesCrypto's output is
        // standard Base64 of that cipher, not only that it round-trips through itself.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertEquals("secret message", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
        // An empty message gives an empty string rather than the one padding block the cipher
        // would produce.
        assertEquals("", AesCrypto.encrypt(key, iv, ""));
    }

    @Test
    public void hexToBytesReadsPairsAndRefusesAnOddLength() {
        // "0a" gives 10, and "ff" is 255, which wraps to -1 as a signed byte.
        assertArrayEquals(new byte[] {10, -1}, HexUtils.hexToBytes("0aff"));
        // An odd number of hex digits gives null.
        assertNull(HexUtils.hexToBytes("abc"));
    }
}
