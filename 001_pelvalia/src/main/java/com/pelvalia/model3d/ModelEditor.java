package com.pelvalia.model3d;

import java.util.ArrayList;
import java.util.List;

import com.pelvalia.model3d.Layar3DModel.Coord3D;
import com.pelvalia.model3d.Layar3DModel.Face;
import com.pelvalia.model3d.Layar3DModel.UseMaterial;

/**
 * Provides functions for analyzing and manipulating a Layar3DModel.
 */
public class ModelEditor {
	
	/**
	 * These axis and direction constants are used by mirror and rotate. Any other axis value
	 * leaves coordinates unchanged but still marks the model modified.
	 */
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	public static final int AXIS_Z = 2;
	
	public static final int ROTATE_FORWARD = 1;
	public static final int ROTATE_BACKWARD = -1;
	
	/**
	 * Class to keep the dimensions of the Layar3DModel
	 */
	public static class Dimensions {
		
		float minX;
		float maxX;
		
		float minY;
		float maxY;
		
		float minZ;
		float maxZ;
	}
	
	/**
	 * Mirror the model around the given axis.
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 * @param axis
	 *            AXIS_X, AXIS_Y, AXIS_Z
	 */
	public static void mirror(Layar3DModel model, int axis) {
		// Only vertex positions are negated. Face winding and normals stay as they are; flipFaces
		// swaps the winding.
		for (int i = 0; i < model.vertices.length; i++) {
			switch (axis) {
			case AXIS_X:
				model.vertices[i].x = -model.vertices[i].x;
				break;
			case AXIS_Y:
				model.vertices[i].y = -model.vertices[i].y;
				break;
			case AXIS_Z:
				model.vertices[i].z = -model.vertices[i].z;
				break;
			}
		}
		
		// Set the modified flag
		model.modified = true;
	}
	
	/**
	 * Rotates the model around the given axis with factor 90 degrees.
	 * Positive factor rotates to the right (y=z=>-z) and negative factor rotates left (y=-z=>z)
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 * @param axis
	 *            AXIS_X, AXIS_Y, AXIS_Z
	 * @param factor
	 *            ROTATE_FORWARD, ROTATE_BACKWARD
	 */
	public static void rotate(Layar3DModel model, int axis, int factor) {
		
		// Rotate the vertices
		float tmp = 0f;
		// tmp holds the old first coordinate because that coordinate is overwritten before the
		// second one is set. Around X forward, (0,1,0) becomes (0,0,1) and (0,0,1) becomes
		// (0,-1,0). Backward maps (0,1,0) to (0,0,-1).
		for (int i = 0; i < model.vertices.length; i++) {
			switch (axis) {
			case AXIS_X:
				tmp = factor * model.vertices[i].y;
				model.vertices[i].y = -factor * model.vertices[i].z;
				model.vertices[i].z = tmp;
				break;
			case AXIS_Y:
				tmp = factor * model.vertices[i].z;
				model.vertices[i].z = -factor * model.vertices[i].x;
				model.vertices[i].x = tmp;
				break;
			case AXIS_Z:
				tmp = factor * model.vertices[i].x;
				model.vertices[i].x = -factor * model.vertices[i].y;
				model.vertices[i].y = tmp;
				break;
			}
		}
		
		// Rotate the normals
		if (model.normals != null) {
			// Normals get the same rotation so lighting matches the turned geometry. A null normal
			// array is skipped.
			for (int i = 0; i < model.normals.length; i++) {
				switch (axis) {
				case AXIS_X:
					tmp = factor * model.normals[i].y;
					model.normals[i].y = -factor * model.normals[i].z;
					model.normals[i].z = tmp;
					break;
				case AXIS_Y:
					tmp = factor * model.normals[i].z;
					model.normals[i].z = -factor * model.normals[i].x;
					model.normals[i].x = tmp;
					break;
				case AXIS_Z:
					tmp = factor * model.normals[i].x;
					model.normals[i].x = -factor * model.normals[i].y;
					model.normals[i].y = tmp;
					break;
				}
			}
		}
		
		// Set the modified flag
		model.modified = true;
	}
	
	/**
	 * Scales the model by the given factor.
	 * 
	 * @param scale
	 *            The scaling factor.
	 */
	public static void scale(Layar3DModel model, float scale) {
		// Normals are left untouched.
		for (int i = 0; i < model.vertices.length; i++) {
			model.vertices[i].x = model.vertices[i].x * scale;
			model.vertices[i].y = model.vertices[i].y * scale;
			model.vertices[i].z = model.vertices[i].z * scale;
		}
		// Set the modified flag
		model.modified = true;
	}
	
	/**
	 * A function that flips the faces of the model, i.e. swapping vertices 2 and 3
	 * This inverts the model orientation (front/back), e.g. after mirroring
	 */
	public static void flipFaces(Layar3DModel model) {
		// Index 0 stays in place. Swapping indexes 1 and 2 in v, t and n together keeps each
		// corner's texture coordinate and normal with its vertex.
		for (Layar3DModel.Face face : model.faces) {
			// Swap face vertices 2 and 3
			int tmp = face.v[1];
			face.v[1] = face.v[2];
			face.v[2] = tmp;
			// Swap face texture coordinates 2 and 3
			if (face.t != null) {
				tmp = face.t[1];
				face.t[1] = face.t[2];
				face.t[2] = tmp;
			}
			// Swap face normal 2 and 3
			if (face.n != null) {
				tmp = face.n[1];
				face.n[1] = face.n[2];
				face.n[2] = tmp;
			}
		}
		// Set the modified flag
		model.modified = true;
	}
	
	/**
	 * Drop any normals that exist on this model
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 */
	public static void dropNormals(Layar3DModel model) {
		model.normals = null;
		// Set as modified
		model.modified = true;
	}
	
	/**
	 * Calculate face normals
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 */
	public static void calculateFaceNormals(Layar3DModel model) {
		
		// Every face needs a non-null n array of at least three entries, and vertex indexes are
		// 1-based. Only the first three vertices of a face define its normal.
		List<Coord3D> normals = new ArrayList<Coord3D>();
		
		// Calculate the face normals of each and every face
		for (int i = 0; i < model.faces.length; i++) {
			Face face = model.faces[i];
			int normal = addNormal(normals,
					calculateFaceNormal(model.vertices[face.v[0] - 1], model.vertices[face.v[1] - 1], model.vertices[face.v[2] - 1]));
			// All three corners share one normal, which gives the hard edges of flat shading.
			face.n[0] = normal;
			face.n[1] = normal;
			face.n[2] = normal;
		}
		// Copy to the model
		model.normals = new Coord3D[normals.size()];
		model.normals = normals.toArray(model.normals);
		
		// Set as modified
		model.modified = true;
	}
	
	/**
	 * A utility function to add a normal to a normal list. If the normal already exists, the index will
	 * be returned and the normal will not be added again.
	 * 
	 * @param normals
	 *            List to add the normal
	 * @param normal
	 *            The Normal to add or search for
	 * @return The index position of the normal (note: 1-based, as the Face indices are 1-based)
	 */
	private static int addNormal(List<Coord3D> normals, Coord3D normal) {
		// First check if the normal exists in the list
		for (int i = 0; i < normals.size(); i++) {
			// Only exactly equal components match, so normals differing by rounding are stored
			// separately. The search is linear, so total cost grows with faces times distinct
			// normals.
			if (Math.abs(normal.x - normals.get(i).x) + Math.abs(normal.y - normals.get(i).y) + Math.abs(normal.z - normals.get(i).z) == 0f) {
				return i + 1; // Return the index (1 based instead of 0, as normal zero is not allowed)
			}
		}
		// If normal does not exist in the list, add it at the end
		normals.add(normal);
		// The first normal added returns 1.
		return normals.size();
	}
	
	/**
	 * Optimizes the materials. Faces are regrouped so the ones with the same material properties
	 * will be grouped. This improves rendering performance, since the
	 * state change from one set of material properties to another is expensive.
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 */
	public static void optimizeMaterials(Layar3DModel model) {
		
		// Each useMaterial entry starts a run of faces at faceIndex, ending at the next entry's
		// faceIndex or at the end of the face array. Entries are expected in ascending faceIndex
		// order. For example, seven faces with A@0, B@2, A@5 become A's faces 0-1 and 5-6, then
		// B's faces 2-4, with new entries A@0 and B@4.
		Face[] sorted = new Face[model.faces.length];
		int index = 0;
		
		List<UseMaterial> useMtlList = new ArrayList<UseMaterial>(model.materials.length);
		
		boolean[] handledMaterial = new boolean[model.materials.length];
		
		for (int i = 0; i < model.useMaterial.length; i++) {
			
			// if this is the first useMtl tag, check if there are any faces before it
			// if so, add them to the sorted array
			if (i == 0 && model.useMaterial[i].faceIndex > 0) {
				// Faces before the first entry keep their place at the front and get no entry of
				// their own.
				for (int j = 0; j < model.useMaterial[i].faceIndex; j++) {
					sorted[index++] = model.faces[j];
				}
			}
			
			// See if the material has been handled. If not, arrange all faces with this
			// material before continuing
			int mat = model.useMaterial[i].material;
			// Material indexes must be below materials.length. Each material is gathered once, at
			// its first appearance.
			if (!handledMaterial[mat]) {
				UseMaterial useMtl = new UseMaterial();
				useMtl.material = mat;
				useMtl.faceIndex = index;
				useMtlList.add(useMtl);
				
				// Scanning from i is enough, because an earlier entry with this material would
				// already have handled it.
				for (int j = i; j < model.useMaterial.length; j++) {
					UseMaterial um = model.useMaterial[j];
					if (um.material == mat) {
						int start = um.faceIndex;
						int end = j < model.useMaterial.length - 1 ? model.useMaterial[j + 1].faceIndex : model.faces.length;
						for (int f = start; f < end; f++) {
							sorted[index++] = model.faces[f];
						}
					}
				}
				handledMaterial[mat] = true;
			}
		}
		
		model.faces = sorted;
		model.useMaterial = useMtlList.toArray(new UseMaterial[useMtlList.size()]);
		
		// set as modified
		model.modified = true;
	}
	
	/**
	 * Set all diffuse colors to white
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 */
	public static void whiteDiffuse(Layar3DModel model) {
		// Without materials the model is not marked modified, and the same holds in setTexture.
		if (model.materials == null) {
			return;
		}
		
		for (int i = 0; i < model.materials.length; i++) {
			model.materials[i].diffuseColor.r = 1f;
			model.materials[i].diffuseColor.g = 1f;
			model.materials[i].diffuseColor.b = 1f;
		}
		// set as modified
		model.modified = true;
	}
	
	/**
	 * Add the given Texture to all materials in the model
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 * @param texture
	 *            The texture to apply
	 */
	public static void setTexture(Layar3DModel model, Texture texture) {
		if (model.materials == null) {
			return;
		}
		
		for (int i = 0; i < model.materials.length; i++) {
			model.materials[i].texture = texture;
		}
		
		// set as modified
		model.modified = true;
	}
	
	/**
	 * Get the Model dimensions. This returns an instance of {@link Dimensions} that stores the
	 * max/min values along the X, Y and Z axes.
	 * 
	 * @param model
	 *            The {@link Layar3DModel}
	 * @return model dimensions
	 */
	public static Dimensions getDimensions(Layar3DModel model) {
		Dimensions dim = new Dimensions();
		// Init with the first vertex
		dim.minX = model.vertices[0].x;
		dim.maxX = model.vertices[0].x;
		dim.minY = model.vertices[0].y;
		dim.maxY = model.vertices[0].y;
		dim.minZ = model.vertices[0].z;
		dim.maxZ = model.vertices[0].z;
		// Loop through all vertices
		for (Coord3D v : model.vertices) {
			if (v.x > dim.maxX)
				dim.maxX = v.x;
			if (v.x < dim.minX)
				dim.minX = v.x;
			if (v.y > dim.maxY)
				dim.maxY = v.y;
			if (v.y < dim.minY)
				dim.minY = v.y;
			if (v.z > dim.maxZ)
				dim.maxZ = v.z;
			if (v.z < dim.minZ)
				dim.minZ = v.z;
		}
		return dim;
	}
	
	/**
	 * This method calculates the (flat) normal vector from the three points
	 * of a 3-sided polygon. Note that the order of the vertices is essential
	 * to the direction of the vector, which follows the right hand ruling.
	 * <ul>
	 * <li>Using the vectors V2V1 = V1-V2 and V2V3 = V3-V2, the formula is <code>N = V2V3 x V2V1</code></li>
	 * <li>The polygon is oriented facing the normal vector.</li>
	 * </ul>
	 * 
	 * @param v1
	 *            First vertex of the triangle
	 * @param v2
	 *            Second vertex of the triangle
	 * @param v3
	 *            Third vertex of the triangle
	 * @return the created normal
	 */
	private static Coord3D calculateFaceNormal(Coord3D v1, Coord3D v2, Coord3D v3) {
		Coord3D r = new Coord3D();
		// This is (V3-V2) x (V1-V2). For example, v1=(1,0,0), v2=(0,0,0) and v3=(0,1,0) give
		// (0,0,-1).
		r.x = (v1.z - v2.z) * (v3.y - v2.y) - (v1.y - v2.y) * (v3.z - v2.z);
		r.y = (v1.x - v2.x) * (v3.z - v2.z) - (v1.z - v2.z) * (v3.x - v2.x);
		r.z = (v1.y - v2.y) * (v3.x - v2.x) - (v1.x - v2.x) * (v3.y - v2.y);
		// Three collinear points give a zero vector, which normalize leaves as it is.
		normalize(r);
		return r;
	}
	
	/**
	 * This method normalizes the length of the vector for the given Coord3D
	 * object. The length of the vector is given by <code>sqrt(x*x+y*y+z*z)</code>.
	 * The method modifies x, y and z by dividing each by the length.
	 * 
	 * @param v
	 *            the vector to normalize
	 */
	private static void normalize(Coord3D v) {
		// null checking
		if (v == null)
			return;
		// Calculate the length of this vector
		float length = (float) Math.sqrt((v.x * v.x) + (v.y * v.y) + (v.z * v.z));
		// a zero vector has no direction to keep
		if (length == 0)
			return;
		// calculate normalized coords
		v.x /= length;
		v.y /= length;
		v.z /= length;
	}
}
