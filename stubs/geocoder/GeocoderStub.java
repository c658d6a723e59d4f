/*
 * STAND-IN for the geocoding web service that com.pelvalia.geocoder.GeoCoder asks (GEOCODER_URL),
 * which cannot be reached from here. It is not that service: every answer comes from a places
 * file, one place a line: address | lat,lng | viewport southwest | viewport northeast
 * [| bounds southwest | bounds northeast].
 *
 * Run:  java stubs/geocoder/GeocoderStub.java <port> <places file>
 * then start GeoCoder with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the JVM sends the
 * request, with its full URL, to this server.
 *
 * GET .../maps/api/geocode/json?address=...&sensor=false answers status "OK" with one result per
 * place whose address equals the decoded address (case and extra spaces ignored), or status
 * "ZERO_RESULTS" with no results.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class GeocoderStub {

	public static void main(String[] args) throws IOException {
		List<String[]> places = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				places.add(line.split("\\|"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			String address = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("address=")) {
					address = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
				}
			}
			StringBuilder results = new StringBuilder();
			for (String[] place : places) {
				if (normalize(place[0]).equals(normalize(address))) {
					results.append(results.length() > 0 ? "," : "")
							.append("{\"formatted_address\":\"").append(place[0].trim().replace("\\", "\\\\").replace("\"", "\\\""))
							.append("\",\"geometry\":{\"location\":").append(latLng(place[1]));
					if (place.length > 3) {
						results.append(",\"viewport\":").append(box(place[2], place[3]));
					}
					if (place.length > 5) {
						results.append(",\"bounds\":").append(box(place[4], place[5]));
					}
					results.append("}}");
				}
			}
			byte[] body = ("{\"status\":\"" + (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "\",\"results\":[" + results + "]}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Geocoder stand-in on 127.0.0.1:" + args[0] + " with " + places.size() + " places");
	}

	static String normalize(String address) {
		return address.trim().replaceAll("\\s+", " ").toLowerCase();
	}

	static String latLng(String latLng) {
		String[] parts = latLng.split(",");
		return "{\"lat\":" + Double.parseDouble(parts[0].trim()) + ",\"lng\":" + Double.parseDouble(parts[1].trim()) + "}";
	}

	static String box(String southWest, String northEast) {
		return "{\"southwest\":" + latLng(southWest) + ",\"northeast\":" + latLng(northEast) + "}";
	}
}
