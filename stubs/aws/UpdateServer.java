// Stand-in for the AWS services of the contents update (ContentsUpdateService, AWSAPIInvokeTask):
// Cognito Identity (GetCredentialsForIdentity), the update endpoint FenmeroBuildConfig.CONTENTS_UPDATE_URL
// (API Gateway, requests signed with AWS Signature V4) and the bucket that serves the contents archive (S3).
// One HTTPS server on 127.0.0.1:443 answers for all their hosts. The test JVM resolves those names to
// 127.0.0.1 (-Djdk.net.hosts.file=stubs/aws/hosts) and trusts the key store that this server presents
// (-Djavax.net.ssl.trustStore=target/aws-stub/aws-stub.p12, written at build time by stubs/aws/cert.sh);
// both are set in pom.xml's surefire argLine.
package aws;

import com.fenmero.app.FenmeroBuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	public static final String ARCHIVE_HOST = "fenmero-contents.s3.ap-northeast-1.amazonaws.com";

	private static final Pattern AUTHORIZATION = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,"
			+ " ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]{64})");
	private static final Pattern IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]*)\"");

	private final String identityId;
	private final long version;
	private final File archive;
	private final boolean forceUpdate;
	private final boolean silentUpdate;
	// the temporary credentials handed out: access key id -> secret key, session token
	private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;
	// told of each request and its answer (the start command prints them)
	public Consumer<String> log = line -> { };

	// offers the contents archive as the given version to the app that signs in as identityId
	public UpdateServer(String identityId, long version, File archive, boolean forceUpdate, boolean silentUpdate) {
		this.identityId = identityId;
		this.version = version;
		this.archive = archive;
		this.forceUpdate = forceUpdate;
		this.silentUpdate = silentUpdate;
	}

	// "<archive>:<version>[:force|:silent]", as the start command gives it
	public static UpdateServer fromSpec(String spec) {
		String[] parts = spec.split(":");
		return new UpdateServer(FenmeroBuildConfig.CONTENTS_UPDATE_IDENTITY_ID, Long.parseLong(parts[1]), new File(parts[0]),
				parts.length > 2 && "force".equals(parts[2]), parts.length > 2 && "silent".equals(parts[2]));
	}

	public UpdateServer start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String contentsUrl() {
		return "https://" + ARCHIVE_HOST + "/contents/" + version + "/" + archive.getName();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			String path = ex.getRequestURI().getRawPath();
			URI update = URI.create(FenmeroBuildConfig.CONTENTS_UPDATE_URL);
			if (host == null) {
				send(ex, 400, "application/json", "{\"message\":\"No host\"}".getBytes(StandardCharsets.UTF_8));
			} else if (host.startsWith("cognito-identity.") && "POST".equals(ex.getRequestMethod())) {
				getCredentialsForIdentity(ex, body);
			} else if (host.equals(update.getHost()) && path.equals(update.getPath())) {
				if (!signedRight(ex, host, body)) {
					send(ex, 403, "application/json", "{\"message\":\"The request signature does not match\"}".getBytes(StandardCharsets.UTF_8));
				} else {
					String info = "{\"LatestVersion\":" + version + ",\"ContentsUrl\":\"" + contentsUrl() + "\",\"ForceUpdate\":"
							+ forceUpdate + ",\"SilentUpdate\":" + silentUpdate + "}";
					send(ex, 200, "application/json", info.getBytes(StandardCharsets.UTF_8));
				}
			} else if (URI.create(contentsUrl()).equals(URI.create("https://" + host + path)) && "GET".equals(ex.getRequestMethod())) {
				send(ex, 200, "application/zip", Files.readAllBytes(archive.toPath()));
			} else {
				send(ex, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	// AWS JSON 1.1: AWSCognitoIdentityService.GetCredentialsForIdentity
	private void getCredentialsForIdentity(HttpExchange ex, byte[] body) throws IOException {
		Matcher m = IDENTITY_ID.matcher(new String(body, StandardCharsets.UTF_8));
		if (!"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(ex.getRequestHeaders().getFirst("X-Amz-Target"))) {
			send(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!m.find() || !m.group(1).equals(identityId)) {
			send(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity not found\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String accessKeyId = "ASIA" + token(10).replaceAll("[^A-Za-z0-9]", "X").toUpperCase();
		String secretKey = token(30);
		String sessionToken = token(96);
		// The one-hour Expiration is only reported: these keys stay accepted for as long as the
		// server runs, whereas AWS rejects requests signed with temporary credentials after they
		// expire.
		credentials.put(accessKeyId, new String[] { secretKey, sessionToken });
		long expiration = Instant.now().getEpochSecond() + 3600;
		String answer = "{\"IdentityId\":\"" + identityId + "\",\"Credentials\":{\"AccessKeyId\":\"" + accessKeyId
				+ "\",\"SecretKey\":\"" + secretKey + "\",\"SessionToken\":\"" + sessionToken + "\",\"Expiration\":" + expiration + "}}";
		send(ex, 200, "application/x-amz-json-1.1", answer.getBytes(StandardCharsets.UTF_8));
	}

	// recomputes the AWS Signature V4 of the request with the credentials that were handed out
	private boolean signedRight(HttpExchange ex, String host, byte[] body) {
		Matcher m = AUTHORIZATION.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		String amzDate = ex.getRequestHeaders().getFirst("X-Amz-Date");
		String[] labels = host.split("\\.");
		if (!m.matches() || amzDate == null || labels.length != 5) {
			return false;
		}
		String[] cred = credentials.get(m.group(1));
		List<String> signedHeaders = Arrays.asList(m.group(5).split(";"));
		// Here only x-amz-date and x-amz-security-token must be among the signed headers;
		// Signature V4 also requires host to be signed, so a request the stub accepts can be
		// refused by AWS.
		if (cred == null || !cred[1].equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))
				|| !amzDate.startsWith(m.group(2)) || !m.group(3).equals(labels[2]) || !m.group(4).equals(labels[1])
				|| !signedHeaders.contains("x-amz-date") || !signedHeaders.contains("x-amz-security-token")) {
			return false;
		}
		LocalDateTime signedAt = LocalDateTime.parse(amzDate, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
		if (Duration.between(signedAt, LocalDateTime.now(ZoneOffset.UTC)).abs().toMinutes() > 15) {
			return false;
		}
		String query = ex.getRequestURI().getRawQuery();
		String[] params = query == null ? new String[0] : query.split("&");
		// Sorts the raw name=value strings without URI-encoding them. Signature V4 encodes names
		// and values and sorts by name first, so the order can differ: here a-b=2 sorts before
		// a=1, while AWS puts a=1 first.
		Arrays.sort(params);
		// The raw path is used as sent; for services other than S3, such as API Gateway, AWS
		// normalizes the path and encodes it a second time before signing.
		StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
				.append(ex.getRequestURI().getRawPath()).append('\n').append(String.join("&", params)).append('\n');
		for (String name : signedHeaders) {
			List<String> values = ex.getRequestHeaders().get(name);
			if (values == null) {
				return false;
			}
			canonical.append(name).append(':').append(String.join(",", values).trim().replaceAll("\\s+", " ")).append('\n');
		}
		canonical.append('\n').append(m.group(5)).append('\n').append(hex(sha256(body)));
		String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
		String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
				+ hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		byte[] key = hmac(("AWS4" + cred[0]).getBytes(StandardCharsets.UTF_8), m.group(2));
		key = hmac(hmac(hmac(key, m.group(3)), m.group(4)), "aws4_request");
		return MessageDigest.isEqual(hex(hmac(key, stringToSign)).getBytes(StandardCharsets.UTF_8),
				m.group(6).getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		log.accept(ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status
				+ ("application/json".equals(type) ? " " + new String(body, StandardCharsets.UTF_8) : " (" + body.length + " bytes)"));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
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
}
