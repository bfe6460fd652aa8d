/*
 * Produces a signed HTTPS GET URL for the /onca/xml path. sign copies the caller's parameters,
 * adds the access key and the current UTC time, builds a canonical query and appends its HMAC. The
 * Mac is keyed once in the constructor and reused by every sign call, so one instance must not
 * sign from two threads at once.
 */
package app.bramenex.bramenex.productscan;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs product advertising API requests: the parameters plus AWSAccessKeyId and Timestamp are
 * sorted and percent-encoded (RFC 3986), and the HMAC-SHA256 of "GET", the endpoint, the path and
 * that query, in Base64, is appended as Signature.
 */
public class SignedRequestsHelper {
    private static final String REQUEST_URI = "/onca/xml";

    private final String endpoint, awsAccessKeyId;
    private final Mac mac;

    private SignedRequestsHelper(String endpoint, String awsAccessKeyId, String awsSecretKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Lower-cased because the host goes into the string to sign as well as the URL, and both
        // must match what the server recomputes.
        this.endpoint = endpoint.toLowerCase(Locale.ROOT);
        this.awsAccessKeyId = awsAccessKeyId;
        // An empty secret key throws IllegalArgumentException here.
        SecretKeySpec key = new SecretKeySpec(awsSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
    }

    public static SignedRequestsHelper getInstance(String endpoint, String awsAccessKeyId, String awsSecretKey)
            throws IllegalArgumentException, NoSuchAlgorithmException, InvalidKeyException {
        return new SignedRequestsHelper(endpoint, awsAccessKeyId, awsSecretKey);
    }

    public String sign(Map<String, String> params) {
        // The TreeMap copy leaves the caller's map unchanged and orders keys by String order,
        // which is byte order for ASCII names. The two puts override any AWSAccessKeyId or
        // Timestamp the caller passed.
        SortedMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.put("AWSAccessKeyId", awsAccessKeyId);
        // Whole seconds with a literal Z, formatted in UTC whatever the device's time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        sorted.put("Timestamp", iso.format(new Date()));

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // '&' goes only between pairs, never before the first one.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(percentEncode(entry.getKey())).append('=').append(percentEncode(entry.getValue()));
        }
        String toSign = "GET\n" + endpoint + "\n" + REQUEST_URI + "\n" + query;
        // The MAC covers the UTF-8 bytes of the four newline-separated lines.
        byte[] hmac = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line; percent-encoding then turns its '+', '/' and '='
        // into escapes.
        String signature = percentEncode(Base64.encodeToString(hmac, Base64.NO_WRAP));
        return "https://" + endpoint + REQUEST_URI + "?" + query + "&Signature=" + signature;
    }

    private static String percentEncode(String s) {
        try {
            // Example: 'a b*~' first encodes to 'a+b*%7E' and then becomes 'a%20b%2A~'. Replacing
            // '+' is correct because a literal plus was already encoded as %2B.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
