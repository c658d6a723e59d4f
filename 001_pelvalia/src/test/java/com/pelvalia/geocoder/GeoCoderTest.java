/*
 * Runs a local HTTP server for each test, points the JVM's HTTP proxy properties at it, and has it
 * answer every geocode request with the JSON the test put in answer, recording the request URI in
 * asked. Tests then check the URL GeoCoder builds and how it turns results, with and without
 * viewport and bounds, or none at all, into GeocodeResult objects.
 */
package com.pelvalia.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelvalia.geocoder.GeoCoder.GeocodeResult;
import com.sun.net.httpserver.HttpServer;

/**
 * GeoCoder against a server on 127.0.0.1, reached through the JVM's proxy settings as the service
 * would be.
 */
public class GeoCoderTest {

	/**
	 * The handler runs on the server's thread: it reads answer and writes asked, so each test sets
	 * answer before calling GeoCoder.geocode.
	 */
	private HttpServer server;
	private String answer;
	private String asked;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy port property
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			// A request sent through a proxy carries the absolute URL, which is why the test can
			// compare asked with the full address, host included.
			asked = exchange.getRequestURI().toString();
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, so the body is sent
			// with an exact Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The properties are set only after start, once the port is known, and are cleared after
		// each test so later tests in the same JVM do not go through the stopped server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void resultsWithAndWithoutViewportAndBounds() {
		answer = "{\"status\":\"OK\",\"results\":["
				+ "{\"formatted_address\":\"Samplestraat 1\",\"geometry\":{\"location\":{\"lat\":52.5,\"lng\":4.5},"
				+ "\"viewport\":{\"southwest\":{\"lat\":52.4,\"lng\":4.4},\"northeast\":{\"lat\":52.6,\"lng\":4.6}},"
				+ "\"bounds\":{\"southwest\":{\"lat\":52.3,\"lng\":4.3},\"northeast\":{\"lat\":52.7,\"lng\":4.7}}}},"
				+ "{\"formatted_address\":\"Samplestraat 1b\",\"geometry\":{\"location\":{\"lat\":-1,\"lng\":-2}}}]}";
		GeocodeResult[] results = GeoCoder.geocode("Samplestraat 1, Exampletown");

		// The address is form-encoded: spaces become + and the comma becomes %2C, and sensor=false
		// is appended.
		assertEquals("http://maps.googleapis.com/maps/api/geocode/json?address=Samplestraat+1%2C+Exampletown&sensor=false", asked);
		assertEquals(2, results.length);
		assertEquals("Samplestraat 1", results[0].address);
		assertEquals(52.5, results[0].location.getLatitude(), 0);
		assertEquals(4.4, results[0].viewportSouthWest.getLongitude(), 0);
		assertEquals(52.6, results[0].viewportNorthEast.getLatitude(), 0);
		assertEquals(52.3, results[0].boundsSouthWest.getLatitude(), 0);
		assertEquals(4.7, results[0].boundsNorthEast.getLongitude(), 0);
		assertEquals(-2, results[1].location.getLongitude(), 0);
		// The second result has only a location, so its viewport and bounds corners stay null.
		assertNull(results[1].viewportSouthWest);
		assertNull(results[1].boundsNorthEast);
	}

	@Test
	public void zeroResultsGiveAnEmptyArray() {
		// ZERO_RESULTS with an empty list yields an empty array, not null.
		answer = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		assertEquals(0, GeoCoder.geocode("Nowhere 0").length);
	}
}
