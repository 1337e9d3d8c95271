/*
 * Stand-in for the survey backend, which no machine here reaches: an HTTP server on 127.0.0.1 (JDK's
 * com.sun.net.httpserver) for the tests and the example. It serves only what the SDK fetches itself:
 * init's hit (/misc/hit/...), answered 200 with an empty body, and the survey button image. It records
 * each request's path and query as received. The survey and compatibility pages are not served: they
 * go into WebViews, which load nothing under Robolectric.
 */
package surveybackend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurveyBackendStub {
	public static final String BUTTON_IMAGE_PATH = "/images/survey_button.png";

	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public SurveyBackendStub() throws IOException {
		final byte[] buttonImage = Files.readAllBytes(Paths.get("stubs/surveybackend/survey_button.png"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/misc/hit/", exchange -> {
			requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext(BUTTON_IMAGE_PATH, exchange -> {
			requests.add(exchange.getRequestURI().getRawPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, buttonImage.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(buttonImage);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
