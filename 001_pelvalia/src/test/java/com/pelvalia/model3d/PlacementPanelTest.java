package com.pelvalia.model3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlacementPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String PLACEMENT = "{\"lat\":52000000,\"lon\":4900000,\"transform\":{\"scale\":2,\"angle\":90},\"extra\":\"kept\"}";

	private Layar3DModel model;

	@Before
	public void rectangle() throws Exception {
		// 20 by 2 metres on the ground, facing up once loaded
		TestFiles.write(tmp.getRoot(), "r.obj", "v 0 0 0", "v 20 0 0", "v 20 0 -2", "v 0 0 -2", "f 1 2 3", "f 1 3 4");
		model = ObjLoader.loadModel(new File(tmp.getRoot(), "r.obj"), ObjLoaderTest.FAIL);
	}

	/** Where the painted 400 x 300 panel has pixels of the colour, or null. */
	private static Rectangle find(PlacementPanel panel, Color color) {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		Rectangle box = null;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (image.getRGB(x, y) == color.getRGB()) {
					if (box == null)
						box = new Rectangle(x, y, 1, 1);
					else
						box.add(new Rectangle(x, y, 1, 1));
				}
		return box;
	}

	@Test
	public void outlineAndCrossesFollowThePlacement() {
		PlacementDetails details = new PlacementDetails(PLACEMENT, ObjLoaderTest.FAIL);
		PlacementPanel panel = new PlacementPanel(model, details);
		panel.setSize(400, 300);
		panel.doLayout();

		// at 90 degrees the 40 m long side (scale 2) points up from the model's cross, about 54 px
		Rectangle outline = find(panel, Color.BLUE);
		assertTrue(outline.toString(), outline.width < 10 && outline.height > 50 && outline.height < 58);
		assertEquals(150, outline.y + outline.height, 1);
		assertEquals(new Rectangle(190, 140, 21, 21), find(panel, Color.BLACK));
		assertNull(find(panel, Color.RED));

		// a marker on the model's far end, 40 m north, is drawn at the outline's end (a cross
		// reaches 10 px above and left of its centre; the outline may hide its lower arm)
		double north = Math.toDegrees(40 / 6378137.0);
		details.setMarker(52 + north, 4.9);
		Rectangle marker = find(panel, Color.RED);
		assertEquals(outline.y, marker.y + 10, 1);
		assertEquals(190, marker.x);
		// the model moved there, its cross (no longer under the marker's) takes the marker's place
		details.setLatLon(52 + north, 4.9);
		details.clearMarker();
		assertNull(find(panel, Color.RED));
		assertEquals(marker.getLocation(), find(panel, Color.BLACK).getLocation());
		assertEquals(outline.y - outline.height, find(panel, Color.BLUE).y, 1);
	}

	@Test
	public void placementJsonInAndOut() throws Exception {
		PlacementDetails details = new PlacementDetails(PLACEMENT, ObjLoaderTest.FAIL);
		assertEquals(52.0, details.getLat(), 1e-9);
		assertEquals(4.9, details.getLon(), 1e-9);
		assertEquals(2, details.getScale(), 0);
		assertEquals(90, details.getAngle(), 0);

		details.setLat(52.1234567);
		JSONObject json = new JSONObject(details.getPlacementDetailsJSON(model, "r.l3d"));
		assertEquals("kept", json.getString("extra"));
		assertEquals(52123457, json.getInt("lat"));
		assertEquals("r.l3d", json.getJSONObject("object").getString("full"));
		assertEquals(20, json.getJSONObject("object").getDouble("size"), 0);
		assertEquals(90, json.getJSONObject("transform").getDouble("angle"), 0);

		final Exception[] told = new Exception[1];
		PlacementDetails broken = new PlacementDetails("{\"lat\":1000000}", new ErrorHandler() {
			public void handleMessage(String message) {
			}

			public void handleException(Exception exception) {
				told[0] = exception;
			}

			public void handleError(String error) {
			}
		});
		assertTrue(told[0] instanceof JSONException);
		assertEquals(1.0, broken.getLat(), 0);
		assertEquals(0, broken.getLon(), 0);
		assertEquals(1, broken.getScale(), 0);
	}
}
