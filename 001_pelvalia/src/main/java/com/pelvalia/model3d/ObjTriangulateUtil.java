/*
 * Turns one OBJ face line into triangles for ObjLoader. Triangles pass straight through, while
 * larger polygons are cut up by ear clipping. For that, the polygon's normal is estimated from its
 * vertex positions and the polygon is projected onto the two coordinate axes least aligned with
 * it. Ears are then cut from the 2D outline using orientation and point-in-triangle tests. Each
 * resulting Face keeps the original index strings of its three corners, so texture and normal
 * indices carry over, and positions are read from model.vertices, which must already hold the
 * vertices these indices name.
 */
package com.pelvalia.model3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pelvalia.model3d.Layar3DModel.Coord3D;
import com.pelvalia.model3d.Layar3DModel.Face;

public class ObjTriangulateUtil {

    /**
     * Plain holders for the estimated normal and for the projected 2D corners.
     */
    static private class Vector3D {
        float x, y, z;
    }

    static private class Vector2D {
        float x;
        float y;
    }

    public static List<Face> parseFaces(String line, Layar3DModel model) {
        // Corners are split on runs of spaces, so "1/1/1 2/2/2 3/3/3 4/4/4" gives four corner
        // strings.
        String[] points = line.trim().split(" +");

        if (points.length < 3) {
            return null;
        } else if (points.length == 3) {
            return Collections.singletonList(createFace(points[0], points[1], points[2]));
        } else {
            // Triangulate the polygon by ear clipping

            List<Face> faces = new ArrayList<Face>(points.length - 2);

            Coord3D[] polygon = new Coord3D[points.length];
            for (int i = 0; i < points.length; i++) {
                String[] pointSplit = points[i].split("/");
                // Only the vertex index before the first slash is used here; it is 1-based, hence
                // the minus one.
                polygon[i] = model.vertices[Integer.parseInt(pointSplit[0]) - 1];
            }

            Vector3D n = calculateNormal(polygon);

            // Project onto the plane of the two axes least aligned with the normal
            float nx = (n.x > 0) ? n.x : -n.x;
            float ny = (n.y > 0) ? n.y : -n.y;
            float nz = (n.z > 0) ? n.z : -n.z;
            int ac = 0;
            int bc = 1;
            float asign = n.z;
            if (nx > ny) {
                if (nx > nz) {
                    ac = 1;
                    bc = 2;
                    asign = n.x;
                }
            } else if(ny > nz) {
                ac = 2;
                bc = 0;
                asign = n.y;
            }
            if(asign < 0) {
                int t = ac;
                ac = bc;
                bc = t;
            }

            // done marks corners already cut off as ears.
            boolean[] done = new boolean[points.length];
            Vector2D[] vertices = new Vector2D[points.length];

            for (int i = 0; i < points.length; i ++) {
                vertices[i] = createVertex(points[i], model, ac, bc);
            }

            // num counts corners still in the outline, while cnt stays the original count for
            // wrap-around. prev starts at the last corner so the first candidate ear, corner 0,
            // has its true neighbour.
            int num = points.length;
            int ear = 0;
            int tmp = 0;
            int prev = num - 1;
            int next = 0;
            int cnt = num;

            for (; num > 3; num--) {
                int num_found = 0;
                ear = next;

                for(;;) {
                    // skip all marked vertices
                    for (next = ear + 1; done[next > cnt - 1 ? (next = 0) : next]; next++);

                    // Give up after wrapping around twice
                    if (next < ear) {
                        // After a second wrap, the current corner is clipped even if it failed the
                        // test, so the loop still ends on outlines that offer no valid ear.
                        if(++num_found == 2) {
                            break;
                        }
                    }

                    Vector2D pnt1 = vertices[ear];
                    Vector2D pnt0 = vertices[prev];
                    Vector2D pnt2 = vertices[next];

                    // A corner qualifies as an ear when it is not to the left of the line from its
                    // previous to its next corner and no other corner lies strictly inside the
                    // triangle they form.
                    if(!isOnLeftSideOfLine(pnt0, pnt2, pnt1)) {
                        for(tmp = 0; tmp < cnt; tmp++) {
                            Vector2D vtmp = vertices[tmp];
                            // Corners are compared by object, so a separate corner at the same
                            // position is still tested.
                            if(vtmp != pnt1 && vtmp != pnt2 && vtmp != pnt0 && isPointInTriangle2D(pnt0, pnt1, pnt2, vtmp)) {
                                break;
                            }
                        }
                        // Reaching cnt means no corner lay inside, so the ear is accepted.
                        if (tmp == cnt) {
                            break;
                        }
                    }
                    // Otherwise the window of three corners slides on by one.
                    prev = ear;
                    ear = next;
                }

                // Cutting the ear leaves prev unchanged, so prev becomes the neighbour of next for
                // the following search.
                faces.add(createFace(points[prev], points[ear], points[next]));
                done[ear] = true;
            }

            // The three corners left unmarked make the last triangle, taken in index order.
            if(num > 0) {
                int[] p = new int[3];

                int j = 0;
                while (done[j] == true) j++; p[0] = j++;
                while (done[j] == true) j++; p[1] = j++;
                while (done[j] == true) j++; p[2] = j++;

                faces.add(createFace(points[p[0]], points[p[1]], points[p[2]]));
            }

            return faces;
        }
    }

    /**
     * Takes components ac and bc of the referenced vertex as 2D x and y.
     */
    private static Vector2D createVertex(String v, Layar3DModel model, int ac, int bc) {
        Vector2D out = new Vector2D();
        String[] pointSplit = v.split("/");
        Coord3D coord = model.vertices[Integer.parseInt(pointSplit[0]) - 1];
        switch (ac) {
        case 0: out.x = coord.x; break;
        case 1: out.x = coord.y; break;
        case 2: out.x = coord.z; break;
        }
        switch (bc) {
        case 0: out.y = coord.x; break;
        case 1: out.y = coord.y; break;
        case 2: out.y = coord.z; break;
        }
        return out;
    }

    /**
     * Parses each corner as "v", "v/t", "v//n" or "v/t/n"; an empty or missing t or n leaves that
     * entry untouched. Example: "7//2" splits into "7", "" and "2", setting v = 7 and n = 2.
     */
    private static Face createFace(String v1, String v2, String v3) {
        Face face = new Face();

        String[] split = v1.split("/");
        face.v[0] = Integer.parseInt(split[0]);
        if (split.length > 1 && !"".equals(split[1])) {
            face.t[0] = Integer.parseInt(split[1]);
        }
        if (split.length > 2 && !"".equals(split[2])) {
            face.n[0] = Integer.parseInt(split[2]);
        }

        split = v2.split("/");
        face.v[1] = Integer.parseInt(split[0]);
        if (split.length > 1 && !"".equals(split[1])) {
            face.t[1] = Integer.parseInt(split[1]);
        }
        if (split.length > 2 && !"".equals(split[2])) {
            face.n[1] = Integer.parseInt(split[2]);
        }

        split = v3.split("/");
        face.v[2] = Integer.parseInt(split[0]);
        if (split.length > 1 && !"".equals(split[1])) {
            face.t[2] = Integer.parseInt(split[1]);
        }
        if (split.length > 2 && !"".equals(split[2])) {
            face.n[2] = Integer.parseInt(split[2]);
        }

        return face;
    }

    /**
     * For each corner, multiplies one coordinate by the difference of its neighbours' next
     * coordinate. Each sum is twice the signed area of the outline projected onto one coordinate
     * plane, and together the three point along the polygon's normal, with a sign set by the
     * winding.
     */
    private static Vector3D calculateNormal(Coord3D[] polygon) {
        int num = polygon.length;

        float[] xtmp = new float[num + 2];
        float[] ytmp = new float[num + 2];
        float[] ztmp = new float[num + 2];

        for (int i = 0; i < num; i++) {
            xtmp[i] = polygon[i].x;
            ytmp[i] = polygon[i].y;
            ztmp[i] = polygon[i].z;
        }
        // Repeating the first two corners at the end means i + 1 and i + 2 never need wrapping.
        xtmp[num] = xtmp[0];
        xtmp[num + 1] = xtmp[1];
        ytmp[num] = ytmp[0];
        ytmp[num + 1] = ytmp[1];
        ztmp[num] = ztmp[0];
        ztmp[num + 1] = ztmp[1];

        float sum_xy = 0;
        float sum_yz = 0;
        float sum_zx = 0;

        for(int i = 0; i < num; i++)
        {
            sum_xy += xtmp[i + 1] * (ytmp[i + 2] - ytmp[i]);
            sum_yz += ytmp[i + 1] * (ztmp[i + 2] - ztmp[i]);
            sum_zx += ztmp[i + 1] * (xtmp[i + 2] - xtmp[i]);
        }

        Vector3D out = new Vector3D();
        out.x = sum_yz;
        out.y = sum_zx;
        out.z = sum_xy;

        return out;
    }

    /**
     * Sign of the 2D cross product: start (0,0), end (1,0) and point (0,1) give 1 * 1 - 0 * 0 = 1,
     * so the result is true. Points on the line give 0 and count as not left.
     */
    private static boolean isOnLeftSideOfLine(Vector2D lineStart, Vector2D lineEnd, Vector2D point) {
        return ((lineEnd.x - lineStart.x) * (point.y - lineStart.y)
                - (point.x - lineStart.x) * (lineEnd.y - lineStart.y)) > 0;
    }

    /**
     * Solves for the barycentric weights u and v of point relative to corner0 using dot products;
     * the strict tests make points on an edge or corner count as outside. Example: corners (0,0),
     * (1,0), (0,1) and point (0.25, 0.25) give u = v = 0.25, which is inside.
     */
    private static boolean isPointInTriangle2D(Vector2D corner0, Vector2D corner1, Vector2D corner2, Vector2D point) {
        Vector2D v0 = new Vector2D();
        v0.x = corner1.x - corner0.x;
        v0.y = corner1.y - corner0.y;
        Vector2D v1 = new Vector2D();
        v1.x = corner2.x - corner0.x;
        v1.y = corner2.y - corner0.y;
        Vector2D v2 = new Vector2D();
        v2.x = point.x - corner0.x;
        v2.y = point.y - corner0.y;

        float d00 = v0.x * v0.x + v0.y * v0.y;
        float d01 = v0.x * v1.x + v0.y * v1.y;
        float d02 = v0.x * v2.x + v0.y * v2.y;
        float d11 = v1.x * v1.x + v1.y * v1.y;
        float d12 = v1.x * v2.x + v1.y * v2.y;

        float invDenom = 1 / (d00 * d11 - d01 * d01);

        float u = (d11 * d02 - d01 * d12) * invDenom;
        float v = (d00 * d12 - d01 * d02) * invDenom;
        return ( ( u > 0 ) && ( v > 0 ) && ( u + v < 1));
    }

    /**
     * Treats two points as equal when their x and y differences add up to less than 0.01.
     */
    private static boolean isSame(Vector2D first, Vector2D second) {
        return (Math.abs(first.x - second.x) + Math.abs(first.y - second.y)) < 0.01f;
    }

}
