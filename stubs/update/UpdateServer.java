// Stand-in for the update server behind update.example: serves one folder's files
// over HTTPS on loopback port 443 (stubs/hosts makes update.example resolve to 127.0.0.1),
// with the key that the JSSE properties javax.net.ssl.keyStore and keyStorePassword name.
// Run: java -Djavax.net.ssl.keyStore=target/update.p12 -Djavax.net.ssl.keyStorePassword=stand-in -cp target/classes update.UpdateServer FOLDER
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
	public static HttpServer start(final File folder) throws IOException, NoSuchAlgorithmException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
		start(new File(args[0]));
	}
}
