/*
 * Draws the outline of a 3D model on a map as a waypoint marker. The constructor walks every face,
 * splits faces by the sign of their normal's z component, and keeps only edges that appear an odd
 * number of times within each side, which removes edges shared by two faces. paintWaypoint then
 * draws the front-side edges in blue, scaled and rotated from the placement details and converted
 * from metres to pixels, followed by a small cross. setPlacementDetails must be called before any
 * model waypoint is painted.
 */
package com.pelvalia.model3d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Set;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointRenderer;

public class Layar3DModelOutline implements WaypointRenderer
{
    /**
     * The model's vertex array itself, shared rather than copied. Edge indices are positions in
     * this array.
     */
    Layar3DModel.Coord3D[] vertices;
    GeoPosition[] verticesLL;
    
    /**
     * Outline edges of faces whose normal has z >= 0. Only this set is drawn.
     */
    Set<Edge> ffSet = new HashSet<Edge>();
    /**
     * Outline edges of the remaining faces.
     */
    Set<Edge> bfSet = new HashSet<Edge>();
    private PlacementDetails placementDetails;
    
    /**
     * Face indices are 1-based, hence the -1 on each. The model must have non-null vertices and
     * faces, and every index must lie within the vertex array.
     */
    public Layar3DModelOutline(Layar3DModel model)
    {
        vertices = model.vertices;
        verticesLL = new GeoPosition[vertices.length];
        for (int i = 0; i < model.faces.length; i++)
        {
            Layar3DModel.Coord3D faceNormal = calculateFaceNormal(model.vertices[model.faces[i].v[0]-1],
                                                     model.vertices[model.faces[i].v[1]-1],
                                                     model.vertices[model.faces[i].v[2]-1]);
            // Only the sign of the unnormalised normal's z matters, so a face lying edge-on with z
            // exactly 0 counts as front-side.
            Set<Edge> set = faceNormal.z >= 0 ? ffSet : bfSet;
            // Edges shared by two faces on the same side cancel out, leaving the outline
            Edge edge = new Edge(model.faces[i].v[0]-1, model.faces[i].v[1]-1);
            if (set.contains(edge))
                set.remove(edge);
            else
                set.add(edge);
            edge = new Edge(model.faces[i].v[1]-1, model.faces[i].v[2]-1);
            if (set.contains(edge))
                set.remove(edge);
            else
                set.add(edge);
            edge = new Edge(model.faces[i].v[2]-1, model.faces[i].v[0]-1);
            if (set.contains(edge))
                set.remove(edge);
            else
                set.add(edge);
        }
    }

    /**
     * An undirected edge. Storing the smaller index first makes (3,7) and (7,3) equal, so a shared
     * edge cancels whichever direction each face walks it.
     */
    private static class Edge
    {
        private int[] verts = new int[2];
        
        public Edge(int v1, int v2)
        {
            if (v1 < v2)
            {
                verts[0] = v1;
                verts[1] = v2;
            }
            else
            {
                verts[0] = v2;
                verts[1] = v1;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            Edge other = (Edge)obj;
            return this.verts[0] == other.verts[0] && this.verts[1] == other.verts[1];
        }

        @Override
        public int hashCode()
        {
            // Hashes the text form, for example "3-7", so equal edges hash alike.
            String edge = this.verts[0] + "-" + this.verts[1]; //$NON-NLS-1$
            return edge.hashCode();
        }
    }
    
    /**
     * Returns (v3-v2) x (v1-v2), not normalised. Example: v1=(1,0,0), v2=(0,0,0), v3=(0,1,0) gives
     * n.z = -1, so that face goes to bfSet.
     */
    private Layar3DModel.Coord3D calculateFaceNormal(Layar3DModel.Coord3D v1, Layar3DModel.Coord3D v2, Layar3DModel.Coord3D v3)
    {
        Layar3DModel.Coord3D n = new Layar3DModel.Coord3D();
        n.x = (v1.z-v2.z)*(v3.y-v2.y)-(v1.y-v2.y)*(v3.z-v2.z);
        n.y = (v1.x-v2.x)*(v3.z-v2.z)-(v1.z-v2.z)*(v3.x-v2.x);
        n.z = (v1.y-v2.y)*(v3.x-v2.x)-(v1.x-v2.x)*(v3.y-v2.y);
        return n;
    }

    /**
     * Casts point to PlacementPanel.MyWaypoint. A hidden model waypoint returns false and draws
     * nothing; every other case draws and returns true.
     */
    public boolean paintWaypoint(Graphics2D g, JXMapViewer map, Waypoint point)
    {
        if (((PlacementPanel.MyWaypoint)point).isModel())
        {
            if (!((PlacementPanel.MyWaypoint)point).isVisible())
                return false;
            
            // Metres per pixel at this latitude and zoom level
            double resolution = 2*Math.PI*Math.cos(point.getPosition().getLatitude()*Math.PI/180.0)*6378137.0
                                / (256*Math.pow(2, 18-map.getZoom()));
            
            // At zoom 0 on the equator, the resolution is about 40,075,017 m / (256 * 2^18), or
            // roughly 0.597 m per pixel, and each zoom step up doubles it.
            double scale = placementDetails.getScale();
            double angle = Math.toRadians(-placementDetails.getAngle());
            
            g.setColor(Color.blue);
            for (Edge edge: ffSet)
            {
                Layar3DModel.Coord3D p1 = vertices[edge.verts[0]];
                Layar3DModel.Coord3D p2 = vertices[edge.verts[1]];
                // Model units are multiplied by scale and y is negated for screen coordinates. The
                // point is then rotated by the negated placement angle and divided by resolution
                // to get pixels around the current origin.
                double x1 = scale*p1.x;
                double y1 = -scale*p1.y;
                double x2 = scale*p2.x;
                double y2 = -scale*p2.y;
                double xx1 = x1*Math.cos(angle) - y1*Math.sin(angle);
                double yy1 = x1*Math.sin(angle) + y1*Math.cos(angle);
                double xx2 = x2*Math.cos(angle) - y2*Math.sin(angle);
                double yy2 = x2*Math.sin(angle) + y2*Math.cos(angle);

                g.drawLine((int)Math.round(xx1/resolution), (int)Math.round(yy1/resolution), 
                           (int)Math.round(xx2/resolution), (int)Math.round(yy2/resolution));
            }
            g.setColor(Color.black);
        }
        else
            g.setColor(Color.red);
        // A 20-pixel cross is drawn at the origin for every visible waypoint: black after a model
        // outline, red otherwise.
        g.drawLine(-10, 0, 10, 0);
        g.drawLine(0, -10, 0, 10);
        
        return true;
    }

    /**
     * Supplies the scale and angle that paintWaypoint reads for model waypoints.
     */
    public void setPlacementDetails(PlacementDetails placementDetails)
    {
        this.placementDetails = placementDetails;
    }
}
