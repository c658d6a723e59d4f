package com.pelvalia.model3d;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointPainter;
import org.jdesktop.swingx.mapviewer.empty.EmptyTileFactory;

/**
 * A map centred on a placed model, showing its outline and, while the placement has one, a cross
 * on the marker. The waypoints follow every change of the placement details.
 */
public class PlacementPanel extends JPanel implements PlacementDetails.PlacementDetailsListener {
	
	private final JXMapViewer map = new JXMapViewer();
	private final WaypointPainter<JXMapViewer> painter = new WaypointPainter<JXMapViewer>();
	private final PlacementDetails placementDetails;
	private final MyWaypoint modelWaypoint = new MyWaypoint(true);
	private final MyWaypoint markerWaypoint = new MyWaypoint(false);
	
	public PlacementPanel(Layar3DModel model, PlacementDetails placementDetails) {
		super(new BorderLayout());
		this.placementDetails = placementDetails;
		Layar3DModelOutline outline = new Layar3DModelOutline(model);
		outline.setPlacementDetails(placementDetails);
		// no tile server; the map is 2^(18-zoom) tiles round, the scale the outline is drawn at
		map.setTileFactory(new EmptyTileFactory(new TileFactoryInfo("EmptyTileFactory 256x256", 1, 15, 18, 256, true, true, "", "x", "y", "z")));
		painter.setRenderer(outline);
		map.setOverlayPainter(painter);
		add(map, BorderLayout.CENTER);
		placementDetails.addListener(this);
		detailsChanged();
		map.setCenterPosition(modelWaypoint.getPosition());
	}
	
	@Override
	public void detailsChanged() {
		modelWaypoint.setPosition(new GeoPosition(placementDetails.getLat(), placementDetails.getLon()));
		markerWaypoint.setPosition(new GeoPosition(placementDetails.getMarkerLat(), placementDetails.getMarkerLon()));
		Set<Waypoint> waypoints = new HashSet<Waypoint>();
		waypoints.add(modelWaypoint);
		if (placementDetails.hasMarker()) {
			waypoints.add(markerWaypoint);
		}
		painter.setWaypoints(waypoints);
		map.repaint();
	}
	
	/**
	 * The model's waypoint or the marker's.
	 */
	public static class MyWaypoint extends Waypoint {
		private final boolean model;
		
		public MyWaypoint(boolean model) {
			this.model = model;
		}
		
		public boolean isModel() {
			return model;
		}
		
		/**
		 * The outline is drawn wherever the model is placed.
		 */
		public boolean isVisible() {
			return true;
		}
	}
	
	/**
	 * Shows a model (.l3d or .obj) at the placement read from a JSON file.
	 * usage: PlacementPanel <model file> <placement.json>
	 */
	public static void main(String[] args) throws IOException {
		ErrorHandler errorHandler = ModelConverterCLI.CONSOLE_ERROR_HANDLER;
		File modelFile = new File(args[0]);
		Layar3DModel model = modelFile.getName().toLowerCase().endsWith(".l3d")
				? Layar3DModelLoader.loadModel(new FileInputStream(modelFile), errorHandler)
				: ObjLoader.loadModel(modelFile, errorHandler);
		String json = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
		
		JFrame frame = new JFrame("Placement");
		frame.add(new PlacementPanel(model, new PlacementDetails(json, errorHandler)));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}
}
