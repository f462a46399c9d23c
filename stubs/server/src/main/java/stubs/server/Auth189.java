/*
 * Stands in for the 189 platform's sign-in service: its token endpoint https://oauth.api.189.cn/emp/oauth2/access_token
 * (EmpAPI.getAccessToken), a JDK HttpsServer on port 443 with the key the build makes with keytool (tls.p12 beside
 * this class in target/classes; the JVMs that run the app trust it). A form with an app_id gets a JSON token made from
 * app_id and app_secret, one without an error reply. StubServer starts and stops it.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class Auth189 {
	static final char[] PASS = "stubs189".toCharArray();
	static HttpsServer sServer;

	static void start(Executor pool) throws IOException {
		try (InputStream in = Auth189.class.getResourceAsStream("tls.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASS);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			sServer = HttpsServer.create(new InetSocketAddress(443), 50);
			sServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		sServer.createContext("/emp/oauth2/access_token", Auth189::token);
		sServer.setExecutor(pool);
		sServer.start();
	}

	static void token(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		StubServer.form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
		String id = p.getOrDefault("app_id", ""), json = id.isEmpty() ? "{\"res_code\":\"10001\",\"res_message\":\"缺少参数 app_id\"}"
				: "{\"res_code\":\"0\",\"res_message\":\"Success\",\"access_token\":\""
						+ UUID.nameUUIDFromBytes((id + ":" + p.get("app_secret")).getBytes(UTF_8)).toString().replace("-", "") + "\",\"expires_in\":\"3600\"}";
		StubServer.send(ex, 200, "application/json; charset=UTF-8", json.getBytes(UTF_8), 0, -1);
		ex.close();
	}
}
