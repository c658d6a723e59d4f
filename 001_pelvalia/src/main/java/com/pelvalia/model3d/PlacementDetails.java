/*
 * Holds a placed model's geographic position, scale and rotation, read from a JSON document and
 * written back into it. The string constructor reads lat and lon as integer microdegrees plus a
 * transform object. getPlacementDetailsJSON reuses that same parsed object, so keys it does not
 * touch survive a round trip. Each setter updates its field and then calls every registered
 * PlacementDetailsListener synchronously. The marker position is kept only in memory and is never
 * written to JSON.
 */
package com.pelvalia.model3d;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacementDetails {
	private double lat;
	private double lon;
	/**
	 * Stays 1 when parsing fails before the transform is read, so an unparsed placement is
	 * unscaled.
	 */
	private double scale = 1;
	private double angle;
	private boolean hasMarker;
	private double markerLat;
	private double markerLon;
	/**
	 * Set true by the position, angle and scale setters only; marker changes leave it alone, and
	 * nothing here resets it.
	 */
	public boolean modified;
	
	/**
	 * Kept after parsing so output is edited in place; it stays null when the input string itself
	 * cannot be parsed.
	 */
	private JSONObject loadedJSON;
	
	public PlacementDetails() {
		// empty
	}
	
	public PlacementDetails(String placementDetailsJSON, ErrorHandler errorHandler) {
		this();
		
		try {
			loadedJSON = new JSONObject(placementDetailsJSON);
			// Stored as integer microdegrees, so 52370216 becomes 52.370216; if any key fails, the
			// fields already read are kept and the exception goes to the handler.
			lat = loadedJSON.getInt("lat") / 1E6;
			lon = loadedJSON.getInt("lon") / 1E6;
			JSONObject transform = loadedJSON.getJSONObject("transform");
			scale = transform.getDouble("scale");
			angle = transform.getDouble("angle");
		} catch (JSONException e) {
			errorHandler.handleException(e);
		}
	}
	
	public String getPlacementDetailsJSON(Layar3DModel model, String filename) {
		try {
			// Because loadedJSON is modified directly, repeated calls keep updating one shared
			// object.
			JSONObject placementDetails = loadedJSON != null ? loadedJSON : new JSONObject();
			
			// Rounds back to microdegrees, so 52.3702164 is written as 52370216.
			placementDetails.put("lat", (int) Math.round(lat * 1E6));
			placementDetails.put("lon", (int) Math.round(lon * 1E6));
			
			JSONObject object = placementDetails.optJSONObject("object");
			if(object == null) {
				object = new JSONObject();
				placementDetails.put("object", object);
			}
			object.put("full", filename);
			object.put("size", model.getSize());
			
			JSONObject transform = placementDetails.optJSONObject("transform");
			if(transform == null) {
				transform = new JSONObject();
				placementDetails.put("transform", transform);
			}
			
			transform.put("scale", scale);
			transform.put("angle", angle);
			
			return placementDetails.toString();
		} catch (JSONException e) {
			// Unlike the constructor, this reports nothing to a handler; callers only receive
			// null.
			return null;
		}
	}
	
	public void setLat(double lat) {
		this.lat = lat;
		modified = true;
		notifyListeners();
	}
	public double getLat() {
		return lat;
	}
	public void setLon(double lon) {
		this.lon = lon;
		modified = true;
		notifyListeners();
	}
	public double getLon() {
		return lon;
	}

	public void setLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		modified = true;
		notifyListeners();
	}

	public void setAngle(double angle) {
		this.angle = angle;
		modified = true;
		notifyListeners();
	}
	public double getAngle() {
		return angle;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
		modified = true;
		notifyListeners();
	}
	public double getScale() {
		return scale;
	}
	
	public boolean hasMarker() {
		return hasMarker;
	}
	
	public void setMarker(double lat, double lon) {
		hasMarker = true;
		markerLat = lat;
		markerLon = lon;
		notifyListeners();
	}
	
	public void clearMarker() {
		hasMarker = false;
		markerLat = 0;
		markerLon = 0;
		notifyListeners();
	}
	public double getMarkerLat() {
		return markerLat;
	}
	
	public double getMarkerLon() {
		return markerLon;
	}
	
	public Set<PlacementDetailsListener> listeners = new HashSet<PlacementDetailsListener>();
	public void addListener(PlacementDetailsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(PlacementDetailsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public void notifyListeners() {
		// Callbacks run on the caller's thread while the set's lock is held, so a detailsChanged
		// implementation must not add or remove listeners.
		synchronized (listeners) {
			for(PlacementDetailsListener listener : listeners) {
				listener.detailsChanged();
			}
		}
	}
	
	public static interface PlacementDetailsListener {
		public void detailsChanged();
	}
}
