package lanrabex.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lanrabex.context.MethodParams;

public class RequestSignerTest {

    @Test
    public void signatureIsSha256OfPathMethodSortedEncodedParamsAndHexToken() throws Exception {
        MethodParams params = new MethodParams("inapp", "");
        params.add("user_id", "user 1");
        params.add("instance_id", "c0ffee");

        String signature = RequestSigner.buildSignature("/api/inapp", params, "secret-of-the-instance-0123456789");

        // Each char of the token is written as its hex code, with no zero padding: 's' becomes
        // "73".
        StringBuilder hexToken = new StringBuilder();
        for (char c : "secret-of-the-instance-0123456789".toCharArray()) {
            hexToken.append(Integer.toHexString(c));
        }
        // The path, then the method, then the params sorted by name with each value URL-encoded
        // (the space in "user 1" becomes "+"), then the hex token.
        String signed = "/api/inapp" + "inapp" + "instance_idc0ffee" + "user_iduser+1" + hexToken;
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %064x keeps the leading zeros that BigInteger drops, so every digest is 64 hex digits.
        assertEquals(String.format("%064x", new BigInteger(1, expected)), signature);
    }
}
