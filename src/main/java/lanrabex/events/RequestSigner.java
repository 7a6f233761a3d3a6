/*
 * Static helper that turns a method call and an access token into a signature through
 * AppUtils.hash; the parameter order is made deterministic so the same call always signs the same.
 */
package lanrabex.events;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import lanrabex.context.MethodParams;
import lanrabex.permission.AppUtils;

public abstract class RequestSigner {
    // Hashes the base string, the sorted encoded parameters and the hex form of the token
    public static String buildSignature(String baseUrl, MethodParams methodParams, String accessToken) throws UnsupportedEncodingException {
        // Sorted by the joined key and encoded value, so map iteration order doesn't matter; e.g.
        // {b: "x y", a: "1"} becomes "a1" then "bx+y", since URLEncoder turns a space into '+'.
        TreeSet<String> sortedParams = new TreeSet<String>();
        for (Map.Entry<String, String> entry : methodParams.entrySet()) {
            String encodedValue = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name());
            sortedParams.add(entry.getKey() + encodedValue);
        }
        StringBuilder signatureBuilder = new StringBuilder(methodParams.methodName);
        Iterator<String> it = sortedParams.iterator();
        while (it.hasNext()) {
            String param = it.next();
            signatureBuilder.append(param);
        }
        StringBuilder hexTokenBuilder = new StringBuilder();
        // Each char becomes the unpadded hex of its code: "AB" gives "4142", but a newline gives
        // just "a".
        for (int i = 0; i < accessToken.length(); i++) {
            hexTokenBuilder.append(Integer.toHexString(accessToken.charAt(i)));
        }
        return AppUtils.hash(String.format("%s%s%s", baseUrl, signatureBuilder.toString(), hexTokenBuilder.toString()));
    }
}
