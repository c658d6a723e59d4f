/*
 * Turns a free-text location into geographic matches by querying the geocoding web service at
 * GEOCODER_URL. geocode builds the request URL, reads the whole response body through
 * IOUtilities.readString, parses it as JSON and maps each entry of its results array to an
 * immutable GeocodeResult, using createGeoPosition for every lat/lng pair. An IOException or
 * JSONException is printed and swallowed, so callers get an array instead of those exceptions.
 */
package com.pelvalia.geocoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoCoder {

	/** Google Maps geocoder API url */
	public static final String GEOCODER_URL = "http://maps.googleapis.com/maps/api/geocode/json?";
	
	/**
	 * Return the geocoding matches for the given address, each with its
	 * location, full address string and, when available, viewport and bounds.
	 * @param location
	 *           the location to geocode, e.g. "Opera House, Sydney, NSW"
	 * @return an array with one result per match, or an empty array when the
	 *         location wasn't recognised or the request failed
	 */
	public static GeocodeResult[] geocode(String location) {
		// The method returns this zero-length array unchanged when the request fails or the status
		// is not OK, so callers can test length instead of null.
		GeocodeResult[] result = new GeocodeResult[0];
		
		try {
			// URLEncoder turns spaces into '+' and commas into %2C, so "Opera House, Sydney" is
			// sent as address=Opera+House%2C+Sydney.
			URL url = new URL(GEOCODER_URL + 
					"address=" + URLEncoder.encode(location, "UTF-8") + "&" +
					"sensor=false");
			URLConnection connection = url.openConnection();

			JSONObject json = new JSONObject(IOUtilities.readString(connection.getInputStream()));
			String status = json.getString("status");
			// Any status string other than OK falls through and leaves the empty array.
			if ("OK".equals(status)) {
				JSONArray results = json.getJSONArray("results");
				if (results.length() > 0) {
					result = new GeocodeResult[results.length()];
					for (int i = 0; i < results.length(); i++) {
						JSONObject resultObj = results.getJSONObject(i);
						JSONObject geometry = resultObj.getJSONObject("geometry");
						GeoPosition resultLocation = createGeoPosition(geometry.getJSONObject("location"));
						// optJSONObject yields null for a missing key, so absent viewport or
						// bounds just give null corners, while the getJSONObject and getString
						// calls throw JSONException when their key is absent.
						JSONObject viewport = geometry.optJSONObject("viewport");
						JSONObject bounds = geometry.optJSONObject("bounds");
						result[i] = new GeocodeResult( 
								resultObj.getString("formatted_address"),
								resultLocation,
								viewport!=null?createGeoPosition(viewport.getJSONObject("southwest")):null,
								viewport!=null?createGeoPosition(viewport.getJSONObject("northeast")):null,
								bounds!=null?createGeoPosition(bounds.getJSONObject("southwest")):null,
								bounds!=null?createGeoPosition(bounds.getJSONObject("northeast")):null);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the numeric "lat" and "lng" members; a missing or non-numeric member throws
	 * JSONException to the caller.
	 */
	public static GeoPosition createGeoPosition(JSONObject latLng) throws JSONException {
		return new GeoPosition(latLng.getDouble("lat"),latLng.getDouble("lng"));
	}
	
	/**
	 * Immutable holder for one match; the two-argument constructor sets all four viewport and
	 * bounds corners to null.
	 */
	public static class GeocodeResult {
		
		public final String address;
		public final GeoPosition location;
		public final GeoPosition viewportSouthWest;
		public final GeoPosition viewportNorthEast;
		public final GeoPosition boundsSouthWest;
		public final GeoPosition boundsNorthEast;
		
		public GeocodeResult(String address, GeoPosition location) {
			this(address, location,null,null,null,null);
		}
		
		public GeocodeResult(String address, GeoPosition location, 
				GeoPosition viewportSouthWest, GeoPosition viewportNorthEast, 
				GeoPosition boundsSouthWest, GeoPosition boundsNorthEast) {
			this.address = address;
			this.location = location; 
			this.viewportSouthWest = viewportSouthWest;
			this.viewportNorthEast = viewportNorthEast;
			this.boundsSouthWest = boundsSouthWest;
			this.boundsNorthEast = boundsNorthEast;
		}
		
	}
	
	/**
	 * Geocodes a sample address and prints the first match's latitude and longitude, printing
	 * nothing when there is no match.
	 */
	public static void main(String[] args) {
		GeocodeResult result[] = geocode("Samplestraat 1, Exampletown");
		if (result.length > 0)
			System.out.println("Lat/lon = " + result[0].location.getLatitude() + "/" + result[0].location.getLongitude());
	}
}
