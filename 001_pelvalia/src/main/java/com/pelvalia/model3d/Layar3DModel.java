/*
 * Holds an indexed triangle mesh: vertex, texture-coordinate and normal arrays, faces that index
 * into them, material switches keyed by starting face, and the materials themselves. getSize
 * reports the largest bounding-box extent, building the box from face-referenced vertices on first
 * use.
 */
package com.pelvalia.model3d;

public class Layar3DModel  {

	/** Shader without lighting */
	public static final int SHADER_NO_LIGHTING = 1;

	/** Default shader */
	public static final int SHADER_DEFAULT = 0;

	static class Coord3D {
		float x, y, z;
	}

	static class Coord2D {
		float u, v;
	}

	/**
	 * Each face is a triangle holding three vertex, texture-coordinate and normal indices.
	 */
	static class Face {
		int[] v, t, n;

		public Face() {
			v = new int[3];
			t = new int[3];
			n = new int[3];
		}
	}

	static class UseMaterial {
		/** Start at this face */
		int faceIndex;
		/** Use this material */
		int material;
	}

	static class Color {
		float r, g, b;
	}

	static class Material {

		String name;

		// Material colors
		Color ambientColor = new Color(), diffuseColor = new Color(),
				specularColor = new Color();
		float specularExponent;
		float opacity = 1;

		/** Shader used for this material */
		int shader = SHADER_DEFAULT;

		/** Whether blending is enabled */
		boolean blend = true;

		/** Blend function */
		int blendFunc;

		/** Texture */
		Texture texture;

		/** Texture id */
		int textureId;

	}

	Coord3D[] vertices;
	Coord2D[] textureCoords;
	Coord3D[] normals;
	Face[] faces;
	UseMaterial[] useMaterial;
	Material[] materials;
	Coord3D bbMin, bbMax;
	boolean modified;

	/**
	 * The box is computed once and reused while bbMin and bbMax are set; bbMin (0,0,0) and bbMax
	 * (2,5,1) give a size of 5.
	 */
	public float getSize() {
		if (bbMin == null || bbMax == null) {
			calculateBoundingbox();
		}

		float size = bbMax.x - bbMin.x;
		if (bbMax.y - bbMin.y > size)
			size = bbMax.y - bbMin.y;
		if (bbMax.z - bbMin.z > size)
			size = bbMax.z - bbMin.z;

		return size;
	}

	private void calculateBoundingbox() {
		bbMin = new Coord3D();
		bbMax = new Coord3D();

		// The extreme int values serve as starting bounds, so the first vertex seen replaces them;
		// only vertices referenced by some face affect the box.
		bbMin.x = bbMin.y = bbMin.z = Integer.MAX_VALUE;
		bbMax.x = bbMax.y = bbMax.z = Integer.MIN_VALUE;

		// face vertex indices are 1-based
		for (Face face : faces) {
			for (int v : face.v) {
				if (vertices[v - 1].x > bbMax.x)
					bbMax.x = vertices[v - 1].x;
				if (vertices[v - 1].y > bbMax.y)
					bbMax.y = vertices[v - 1].y;
				if (vertices[v - 1].z > bbMax.z)
					bbMax.z = vertices[v - 1].z;

				if (vertices[v - 1].x < bbMin.x)
					bbMin.x = vertices[v - 1].x;
				if (vertices[v - 1].y < bbMin.y)
					bbMin.y = vertices[v - 1].y;
				if (vertices[v - 1].z < bbMin.z)
					bbMin.z = vertices[v - 1].z;
			}
		}

	}

}
