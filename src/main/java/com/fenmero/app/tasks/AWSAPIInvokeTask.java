/*
 * Sends one or more signed HTTP requests to an API host under amazonaws.com on a background thread
 * and reports the outcome to a listener. For each Param, doInBackground takes the region from the
 * URL host, trades the Cognito identity id for temporary credentials at that region's Cognito
 * Identity endpoint, signs the real request with those credentials using the AWS Signature Version
 * 4 scheme, and records the status and body in one shared Result. The helpers openConnection and
 * hmacSha256 return null instead of throwing, and the caller checks for that null before going on.
 * setService has to be called before execute for onTaskStarted to reach the listener, which is
 * held only weakly.
 */
package com.fenmero.app.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmero.app.contents.ContentsUpdateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AWSAPIInvokeTask extends AsyncTask<AWSAPIInvokeTask.Param, AWSAPIInvokeTask.Progress, AWSAPIInvokeTask.Result> {

    /**
     * Formats the full UTC timestamp used for X-Amz-Date, in the form yyyyMMddTHHmmssZ with a
     * literal T and Z. Both formatters are static, so every task instance shares them, and the
     * static block below fixes their time zone to GMT.
     */
    private static final SimpleDateFormat dateTimeFormat
            = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);

    /**
     * Day-only form of the same timestamp; it starts the credential scope and is the data for the
     * first step of the signing-key chain.
     */
    private static final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * Splits a host such as abc.execute-api.us-east-1.amazonaws.com into three labels: group 1 is
     * abc, group 2 is execute-api (used as the service name) and group 3 is us-east-1 (used as the
     * region). It is applied with matches(), so the whole authority must fit; a port suffix, or
     * more or fewer labels before amazonaws.com, makes it fail and the request is skipped.
     */
    private static final Pattern authorityPattern
            = Pattern.compile("^([^.]+)\\.([^.]+)\\.([^.]+)\\.amazonaws\\.com");

    /**
     * A weak reference does not keep the service reachable from a task that outlives it; each
     * callback reads it again and does nothing if the field is null or the referent is gone.
     */
    private WeakReference<AWSAPIInvokeTask.Listener> listenerRef;

    static {
        // Without these the formatters would use the device's default zone, and the signed
        // timestamps would not be UTC even though they end in a literal Z.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns null when the URL is malformed, the connection is not HTTP or HTTPS, or
     * setRequestMethod rejects the method, since each of those is an IOException caught here.
     * Nothing is sent yet; HttpURLConnection connects only when output or the response is first
     * requested.
     */
    private static HttpURLConnection openConnection(String url, String method) {
        try {
            URLConnection c = new URL(url).openConnection();
            if (c instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) c;
                conn.setRequestMethod(method);
                return conn;
            }
        } catch (IOException ignored) {
            // nop
        }
        return null;
    }

    /**
     * Returns the 32-byte HMAC-SHA256 of the UTF-8 bytes of data under key, or null if the
     * algorithm is missing or the key is rejected; the signing code chains these calls and stops
     * at the first null.
     */
    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(key, mac.getAlgorithm());
            mac.init(keySpec);
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return null;
        }
    }

    /**
     * The service is stored as the Listener, so ContentsUpdateService must implement that
     * interface; passing null removes the listener and all later callbacks are dropped.
     */
    public final void setService(ContentsUpdateService service) {
        if (service != null) {
            listenerRef = new WeakReference<AWSAPIInvokeTask.Listener>(service);
        } else {
            listenerRef = null;
        }
    }

    /**
     * Runs on the worker thread and handles params in order, writing into one Result, so after a
     * full run it holds the options, body and status of the last Param. If a Param fails before
     * its signed request is sent (no region, no credentials, no connection or no signature), the
     * loop returns at once: options then belong to the failed Param, while response and httpStatus
     * keep the previous Param's values, or null and 0 if there were none. With no params the
     * Result comes back empty.
     */
    @Override
    public final AWSAPIInvokeTask.Result doInBackground(AWSAPIInvokeTask.Param... params) {
        AWSAPIInvokeTask.Result result = new AWSAPIInvokeTask.Result();
        for (final AWSAPIInvokeTask.Param param : params) {
            result.options = param.options;
            final String authority = Uri.parse(param.url).getAuthority();
            final String region;
            final String identityPoolRegionUrl;
            if (!TextUtils.isEmpty(authority)) {
                Matcher matcher = authorityPattern.matcher(authority);
                region = matcher.matches() ? matcher.group(3) : null;
                identityPoolRegionUrl = region != null
                        ? "https://cognito-identity." + region + ".amazonaws.com"
                        : null;
            } else {
                region = null;
                identityPoolRegionUrl = null;
            }
            AWSAPIInvokeTask.Credentials cred;
            // Every branch below assigns cred, using null for any failure, so the single check
            // after this block decides whether the signed request is attempted.
            if (identityPoolRegionUrl != null) {
                final String cognitoIdentityId = param.cognitoIdentityId;
                byte[] idJsonBytes = null;
                try {
                    // The body is a one-field JSON object such as {"IdentityId":"..."};
                    // JSONObject.put with a null value removes the key, which gives {}.
                    JSONObject json = new JSONObject();
                    json.put("IdentityId", cognitoIdentityId);
                    idJsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException ignored) {
                    // nop
                }
                if (idJsonBytes != null) {
                    HttpURLConnection conn = openConnection(identityPoolRegionUrl, "POST");
                    if (conn != null) {
                        conn.setUseCaches(false);
                        conn.setInstanceFollowRedirects(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        // The Cognito Identity JSON protocol picks the operation from
                        // X-Amz-Target; no Authorization header is set on this call, so it goes
                        // out unsigned.
                        conn.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
                        conn.setRequestProperty("X-Amz-Target",
                                "AWSCognitoIdentityService.GetCredentialsForIdentity");
                        conn.setRequestProperty("X-Amz-Date", dateTimeFormat.format(new Date()));
                        // Fixed-length streaming sends a Content-Length equal to this count, so
                        // exactly idJsonBytes.length bytes have to be written below.
                        conn.setFixedLengthStreamingMode(idJsonBytes.length);
                        OutputStream os = null;
                        try {
                            os = conn.getOutputStream();
                            os.write(idJsonBytes);
                            os.flush();
                        } catch (SocketTimeoutException ignored) {
                            // nop
                        } catch (IOException ignored) {
                            // nop
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException ignored) {
                                    // nop
                                }
                            }
                        }
                        int code;
                        try {
                            // An IOException while reading the status turns into code 0, which
                            // fails the 200 or 201 check further down.
                            code = conn.getResponseCode();
                        } catch (IOException ignored) {
                            code = 0;
                        }
                        String responseBody = "";
                        BufferedReader reader = null;
                        try {
                            StringBuilder sb = new StringBuilder();
                            // getInputStream throws for error statuses, which leaves responseBody
                            // empty; each line is joined back with a trailing newline, which the
                            // JSON parser ignores.
                            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            responseBody = sb.toString();
                        } catch (SocketTimeoutException ignored) {
                            // nop
                        } catch (IOException ignored) {
                            // nop
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {
                                    // nop
                                }
                            }
                        }
                        reader = null;
                        try {
                            // drain error stream
                            InputStream is = conn.getErrorStream();
                            if (is != null) {
                                reader = new BufferedReader(new InputStreamReader(is));
                                while(reader.readLine() != null) {
                                    // nop
                                }
                            }
                        } catch (SocketTimeoutException ignored) {
                            // nop
                        } catch (IOException ignored) {
                            // nop
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {
                                    // nop
                                }
                            }
                        }
                        // Only 200 and 201 are accepted, and the credentials are the Credentials
                        // object of the response, e.g.
                        // {"Credentials":{"AccessKeyId":...,"SecretKey":...,"SessionToken":...}};
                        // a missing object or an unparsable body gives null credentials.
                        if (HttpURLConnection.HTTP_OK == code || HttpURLConnection.HTTP_CREATED == code) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                cred = new AWSAPIInvokeTask.Credentials(json.getJSONObject("Credentials"));
                            } catch (JSONException ignored) {
                                cred = null;
                            }
                        } else {
                            cred = null;
                        }
                        conn.disconnect();
                    } else {
                        cred = null;
                    }
                } else {
                    cred = null;
                }
            } else {
                cred = null;
            }
            // With credentials in hand the real API call is built; any failure from here up to the
            // signature falls through to the early return after this block.
            if (cred != null) {
                HttpURLConnection conn = openConnection(param.url, param.method);
                if (conn != null) {
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);
                    final Map<String, String> headers = param.headers;
                    if (headers != null) {
                        // Caller headers go in first, so Authorization, X-Amz-Date,
                        // X-Amz-Security-Token and Host set afterwards replace any caller values
                        // with those names. Caller headers named Date or Content-MD5, or starting
                        // with x-amz, become part of the signature; others such as Content-Type
                        // are sent unsigned.
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    // cleared here; replaced by the signature below
                    conn.setRequestProperty("Authorization", "");
                    // The body is hashed and sent as the same UTF-8 bytes, so the payload hash
                    // matches what goes on the wire; a null body is hashed as empty input and no
                    // output stream is opened.
                    final byte[] bodyBytes = param.body != null
                            ? param.body.getBytes(StandardCharsets.UTF_8) : null;
                    Uri uri = Uri.parse(param.url);
                    String apiAuthority = uri.getAuthority();
                    if (!TextUtils.isEmpty(apiAuthority)) {
                        final String service;
                        // The API host is matched with the same pattern twice, once for the
                        // service label and once for the region; both must be found or signing is
                        // skipped.
                        Matcher serviceMatcher = authorityPattern.matcher(apiAuthority);
                        service = serviceMatcher.matches() ? serviceMatcher.group(2) : null;
                        Matcher regionMatcher = authorityPattern.matcher(apiAuthority);
                        final String apiRegion = regionMatcher.matches() ? regionMatcher.group(3) : null;
                        if (apiRegion != null && service != null) {
                            // One Date feeds both X-Amz-Date and the scope date, so the two cannot
                            // disagree if the clock passes midnight UTC between the calls.
                            final Date now = new Date();
                            final String xAmzDate = dateTimeFormat.format(now);
                            final String dateString = dateFormat.format(now);
                            final String path = uri.getPath();
                            conn.setRequestProperty("X-Amz-Date", xAmzDate);
                            conn.setRequestProperty("X-Amz-Security-Token", cred.sessionToken);
                            // Host is set explicitly so that it is among the request properties
                            // read below and is therefore signed.
                            conn.setRequestProperty("Host", conn.getURL().getAuthority());
                            // The canonical request is built line by line: method, path, sorted
                            // query, canonical headers, a blank line, the signed-header list and
                            // the payload hash.
                            StringBuilder cr = new StringBuilder();
                            cr.append(param.method).append("\n").append(path).append("\n");
                            // Query pairs keep their encoded form and are sorted by name; e.g.
                            // b=2&a=1 becomes a=1&b=2, a bare flag x stays x, and if a name
                            // repeats only its last pair survives because the map is keyed by
                            // name. With no query this line is empty.
                            TreeMap<String, String> qparams = new TreeMap<>();
                            String query = uri.getEncodedQuery();
                            if (query != null) {
                                Matcher queryMatcher = Pattern.compile("([^?=&]+)(=([^&]*))?").matcher(query);
                                while (queryMatcher.find()) {
                                    qparams.put(queryMatcher.group(1), queryMatcher.group(0));
                                }
                            }
                            cr.append(TextUtils.join("&", qparams.values())).append("\n");
                            TreeMap<String, String> canonicalHeaders = new TreeMap<>();
                            // Names are lower-cased and runs of whitespace in names and values
                            // collapse to one space. The TreeMap sorts by the lower-cased name,
                            // and when several values share a name only the last one survives.
                            for (Map.Entry<String, List<String>> entry : conn.getRequestProperties().entrySet()) {
                                for (String value : entry.getValue()) {
                                    String key = entry.getKey();
                                    if (("Host".equalsIgnoreCase(key) || "Date".equalsIgnoreCase(key)
                                            || "Content-MD5".equalsIgnoreCase(key)
                                            || key.toLowerCase().startsWith("x-amz"))) {
                                        String headerName = key.toLowerCase().replaceAll("\\s+", " ");
                                        String headerPrefix = headerName + ":";
                                        if (value != null) {
                                            value = value.replaceAll("\\s+", " ");
                                        } else {
                                            value = "";
                                        }
                                        // Each map value is a finished line such as
                                        // host:abc.execute-api.us-east-1.amazonaws.com; a null
                                        // value leaves nothing after the colon.
                                        canonicalHeaders.put(headerName, headerPrefix + value);
                                    }
                                }
                            }
                            cr.append(TextUtils.join("\n", canonicalHeaders.values()) + "\n").append("\n");
                            // The signed names are the sorted map keys joined with semicolons,
                            // e.g. host;x-amz-date;x-amz-security-token when no caller header adds
                            // more, and the same string goes into the Authorization header.
                            String signedHeaders = TextUtils.join(";", canonicalHeaders.keySet());
                            cr.append(signedHeaders).append("\n");
                            String payloadHash = null;
                            try {
                                // The payload hash is the lower-case hex SHA-256 of the body, 64
                                // characters for the 32-byte digest; b & 0xFF maps each signed
                                // byte into 0..255 so that %02x prints two digits, e.g. -1 becomes
                                // ff.
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                md.update(bodyBytes != null ? bodyBytes : "".getBytes(StandardCharsets.UTF_8));
                                byte[] payloadHashBytes = md.digest();
                                StringBuilder hex = new StringBuilder(payloadHashBytes.length * 2);
                                for (byte b : payloadHashBytes) {
                                    hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
                                }
                                payloadHash = hex.toString();
                            } catch (NoSuchAlgorithmException ignored) {

                            }
                            cr.append(payloadHash);
                            String canonicalString = cr.toString();
                            // The scope ties the key to one day, region and service, e.g.
                            // <day>/us-east-1/execute-api/aws4_request, and is used both in the
                            // string to sign and in the Credential part of Authorization.
                            String credentialScope = dateString + "/" + apiRegion + "/"
                                    + service + "/aws4_request";
                            // The string to sign has four lines: the algorithm name, the full
                            // timestamp, the scope, and the hex SHA-256 of the canonical request.
                            StringBuilder sts = new StringBuilder();
                            sts.append("AWS4-HMAC-SHA256").append("\n").append(xAmzDate)
                                    .append("\n").append(credentialScope).append("\n");
                            String canonicalStringHash = null;
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                md.update(canonicalString.getBytes(StandardCharsets.UTF_8));
                                byte[] canonicalHashBytes = md.digest();
                                StringBuilder hex = new StringBuilder(canonicalHashBytes.length * 2);
                                for (byte b : canonicalHashBytes) {
                                    hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
                                }
                                canonicalStringHash = hex.toString();
                            } catch (NoSuchAlgorithmException ignored) {

                            }
                            sts.append(canonicalStringHash);
                            String stringToSign = sts.toString();
                            byte[] signingKey;

                            // The signing key comes from four chained HMACs: AWS4 plus the secret
                            // key signs the day, that result signs the region, then the service,
                            // then the fixed word aws4_request; a null at any step leaves
                            // signingKey null and the request is not sent.
                            byte[] dateKey = hmacSha256(("AWS4" + cred.secretKey).getBytes(StandardCharsets.UTF_8), dateString);
                            byte[] dateRegionKey = dateKey != null ? hmacSha256(dateKey, apiRegion) : null;
                            byte[] dateRegionServiceKey = dateRegionKey != null ? hmacSha256(dateRegionKey, service) : null;
                            signingKey = dateRegionServiceKey != null ? hmacSha256(dateRegionServiceKey, "aws4_request") : null;
                            if (signingKey != null) {
                                byte[] signatureBytes = hmacSha256(signingKey, stringToSign);
                                if (signatureBytes != null) {
                                    String signatureString;
                                    StringBuilder hex = new StringBuilder(signatureBytes.length * 2);
                                    for (byte b : signatureBytes) {
                                        hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
                                    }
                                    signatureString = hex.toString();
                                    // The signature is the hex HMAC of the string to sign under
                                    // the derived key; Authorization names the access key id and
                                    // scope, lists the signed headers and carries the signature,
                                    // replacing the empty value set earlier.
                                    conn.setRequestProperty("Authorization", "AWS4-HMAC-SHA256"
                                            + " Credential=" + cred.accessKeyId + "/" + credentialScope
                                            + ", SignedHeaders=" + signedHeaders
                                            + ", Signature=" + signatureString);
                                    conn.setDoInput(true);
                                    // With a body, the fixed length is declared before the stream
                                    // opens; without one no output is requested, which suits
                                    // methods such as GET.
                                    if (bodyBytes != null) {
                                        conn.setDoOutput(true);
                                        conn.setFixedLengthStreamingMode(bodyBytes.length);
                                        OutputStream os = null;
                                        try {
                                            os = conn.getOutputStream();
                                            os.write(bodyBytes);
                                            os.flush();
                                        } catch (SocketTimeoutException ignored) {
                                            // nop
                                        } catch (IOException ignored) {
                                            // nop
                                        } finally {
                                            if (os != null) {
                                                try {
                                                    os.close();
                                                } catch (IOException ignored) {
                                                    // nop
                                                }
                                            }
                                        }
                                    } else {
                                        conn.setDoOutput(false);
                                    }
                                    int code;
                                    try {
                                        // As with the credential call, a status that cannot be
                                        // read is stored as 0.
                                        code = conn.getResponseCode();
                                    } catch (IOException ignored) {
                                        code = 0;
                                    }
                                    BufferedReader reader = null;
                                    try {
                                        // Only a successful body lands in result.response; for an
                                        // error status getInputStream throws and response keeps
                                        // whatever value it had.
                                        InputStream is = conn.getInputStream();
                                        if (is != null) {
                                            StringBuilder sb = new StringBuilder();
                                            reader = new BufferedReader(new InputStreamReader(is));
                                            String line;
                                            while ((line = reader.readLine()) != null) {
                                                sb.append(line).append("\n");
                                            }
                                            result.response = sb.toString();
                                        }
                                    } catch (SocketTimeoutException ignored) {
                                        // nop
                                    } catch (IOException ignored) {
                                        // nop
                                    } finally {
                                        if (reader != null) {
                                            try {
                                                reader.close();
                                            } catch (IOException ignored) {
                                                // nop
                                            }
                                        }
                                    }
                                    reader = null;
                                    try {
                                        // drain error stream
                                        InputStream is = conn.getErrorStream();
                                        if (is != null) {
                                            reader = new BufferedReader(new InputStreamReader(is));
                                            while (reader.readLine() != null) {
                                                // nop
                                            }
                                        }
                                    } catch (SocketTimeoutException ignored) {
                                        // nop
                                    } catch (IOException ignored) {
                                        // nop
                                    } finally {
                                        if (reader != null) {
                                            try {
                                                reader.close();
                                            } catch (IOException ignored) {
                                                // nop
                                            }
                                        }
                                    }
                                    // Once a request has gone out, its status is stored whatever
                                    // it is, and the loop moves to the next Param instead of
                                    // reaching the early return.
                                    conn.disconnect();
                                    result.httpStatus = code;
                                    continue;
                                }
                            }

                        }
                    }
                }
            }
            // stop at the first request that could not be sent
            return result;
        }
        // Reached only after every Param was sent, or when params is empty.
        return result;
    }

    /**
     * AsyncTask calls this on the main thread instead of onPostExecute after cancel, with whatever
     * doInBackground returned, so the listener may get a partial Result.
     */
    @Override
    protected final void onCancelled(AWSAPIInvokeTask.Result result) {
        if (listenerRef != null) {
            final AWSAPIInvokeTask.Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onTaskCancelled(this, result);
            }
        }
    }

    /**
     * Delivers the finished Result on the main thread; nothing happens if no listener was set or
     * it has been collected.
     */
    @Override
    protected final void onPostExecute(AWSAPIInvokeTask.Result result) {
        if (listenerRef != null) {
            final AWSAPIInvokeTask.Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onTaskFinished(this, result);
            }
        }
    }

    /**
     * Runs on the main thread when execute is called, before any request is made.
     */
    @Override
    protected final void onPreExecute() {
        if (listenerRef != null) {
            final AWSAPIInvokeTask.Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onTaskStarted(this);
            }
        }
    }

    /**
     * Forwards values given to publishProgress, passing the array to the listener as it is.
     */
    @Override
    protected final void onProgressUpdate(AWSAPIInvokeTask.Progress... values) {
        if (listenerRef != null) {
            final AWSAPIInvokeTask.Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onTaskProgress(this, values);
            }
        }
    }

    /**
     * Input for one request: the url's host must fit authorityPattern, method is both the HTTP
     * verb and the first canonical line, body and headers may be null, and options is handed back
     * in the Result as is.
     */
    public static class Param {
        public String cognitoIdentityId, method, url;
        public String body;
        public Map<String, String> headers;
        public Object options;
    }

    /**
     * Value type passed to Listener.onTaskProgress, carrying only an options object.
     */
    public static class Progress {
        public Object options;
    }

    /**
     * response is the body text with a newline after each line, or null if none was read;
     * httpStatus is 0 when no request completed or its status could not be read.
     */
    public static class Result {
        public String response;
        public int httpStatus;
        public Object options;
    }

    /**
     * All four methods are called on the main thread through the AsyncTask callbacks above.
     */
    public interface Listener {

        void onTaskStarted(AWSAPIInvokeTask task);

        void onTaskCancelled(AWSAPIInvokeTask task, Result result);

        void onTaskProgress(AWSAPIInvokeTask task, Progress... progress);

        void onTaskFinished(AWSAPIInvokeTask task, Result result);
    }

    /**
     * Temporary keys parsed from the Cognito response; a missing field becomes an empty string
     * rather than null.
     */
    static final class Credentials {

        final String accessKeyId;

        final String secretKey;

        final String sessionToken;

        Credentials(JSONObject json) {
            this.accessKeyId = json.optString("AccessKeyId", "");
            this.secretKey = json.optString("SecretKey", "");
            this.sessionToken = json.optString("SessionToken", "");
            json.optLong("Expiration", 0);
        }
    }
}
