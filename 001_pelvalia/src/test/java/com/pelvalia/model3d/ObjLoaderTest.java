/*
 * Loads OBJ files written to a temporary folder and checks that a concave polygon is triangulated
 * within its outline, that repeated spaces between numbers are accepted, and that saveModel writes
 * an OBJ, an MTL and texture files that load back the same. FAIL is also the error handler the
 * other model tests pass to the loaders.
 */
package com.pelvalia.model3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ignores messages but turns every reported exception or error into a test failure.
	 */
	static final ErrorHandler FAIL = new ErrorHandler() {
		public void handleMessage(String message) {
		}

		public void handleException(Exception exception) {
			throw new AssertionError(exception);
		}

		public void handleError(String error) {
			fail(error);
		}
	};

	@Test
	public void concavePolygonAwayFromTheOriginTriangulatesInsideItself() throws Exception {
		// An L-shaped hexagon with x from 10 to 12: a 2 x 1 foot plus a 1 x 2 upright gives area
		// 4, and its 6 vertices give 4 triangles.
		TestFiles.write(tmp.getRoot(), "l.obj",
				"v 10 3 0", "v 10 0 0", "v 12 0 0", "v 12 1 0", "v 11 1 0", "v 11 3 0",
				"f 1 2 3 4 5 6");
		Layar3DModel model = ObjLoader.loadModel(new File(tmp.getRoot(), "l.obj"), FAIL);

		Path2D.Float outline = new Path2D.Float();
		outline.moveTo(10, 3);
		outline.lineTo(10, 0);
		outline.lineTo(12, 0);
		outline.lineTo(12, 1);
		outline.lineTo(11, 1);
		outline.lineTo(11, 3);
		outline.closePath();
		assertEquals(4, model.faces.length);
		double area = 0;
		for (Layar3DModel.Face face : model.faces) {
			// loading turns the .obj's y into z
			Layar3DModel.Coord3D a = model.vertices[face.v[0] - 1], b = model.vertices[face.v[1] - 1], c = model.vertices[face.v[2] - 1];
			// Every centroid inside the L and a total area of exactly 4 rule out triangles that
			// cross the notch or overlap.
			assertTrue("triangle outside the face", outline.contains((a.x + b.x + c.x) / 3, (a.z + b.z + c.z) / 3));
			// Half the absolute cross product of two edges is the triangle's area in the x-z
			// plane.
			area += Math.abs((b.x - a.x) * (c.z - a.z) - (c.x - a.x) * (b.z - a.z)) / 2;
		}
		assertEquals(4, area, 1e-6);
	}

	@Test
	public void numbersMayBeSeparatedBySeveralSpaces() throws Exception {
		// Extra spaces inside v, vt, f and Kd lines must still parse into the right numbers.
		TestFiles.write(tmp.getRoot(), "s.obj", "mtllib s.mtl", "v 0   0 0", "v 1 0    0", "v 0 2 0", "vt 0.5   1",
				"usemtl a", "f  1/1 2/1   3/1");
		TestFiles.write(tmp.getRoot(), "s.mtl", "newmtl a", "Kd 0.5   0.25 1");
		Layar3DModel model = ObjLoader.loadModel(new File(tmp.getRoot(), "s.obj"), FAIL);

		assertEquals(1f, model.vertices[1].x, 0f);
		// The third vertex's y of 2 is stored as z.
		assertEquals(2f, model.vertices[2].z, 0f);
		assertEquals(0.5f, model.textureCoords[0].u, 0f);
		assertEquals(0.25f, model.materials[0].diffuseColor.g, 0f);
		assertArrayEquals(new int[] { 1, 2, 3 }, model.faces[0].v);
	}

	@Test
	public void saveModelWritesObjMtlAndTextures() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		// Written with one decimal, the form in which saveModel writes them back, so whole lines
		// can be compared.
		String[] vertices = { "v 0.0 0.0 0.0", "v 1.0 0.0 0.0", "v 1.0 2.0 0.5" };
		TestFiles.write(in, "m.obj", "mtllib m.mtl", vertices[0], vertices[1], vertices[2], "vt 0 0", "vn 0 0 1",
				"f 1 2 3", "usemtl glass", "f 1/1/1 3/1/1 2/1/1");
		TestFiles.write(in, "m.mtl", "newmtl glass", "Kd 0.5 0.25 1", "d 0.5", "illum 0", "#l3d_blend 0", "map_Kd t.png");
		TestFiles.png(in, "t.png", 2, 2, Color.GREEN);
		Layar3DModel model = ObjLoader.loadModel(new File(in, "m.obj"), FAIL);

		ObjLoader.saveModel(new File(out, "copy.obj"), new File(out, "copy.mtl"), model);

		List<String> obj = Files.readAllLines(new File(out, "copy.obj").toPath());
		// the rotation of loadModel is undone
		assertTrue(obj.containsAll(java.util.Arrays.asList(vertices)));
		assertTrue(obj.contains("usemtl glass"));
		// The face without a material is written before the first usemtl, as in the input.
		assertTrue(obj.indexOf("f 1 2 3") < obj.indexOf("usemtl glass"));
		assertTrue(obj.contains("f 1/1/1 3/1/1 2/1/1"));
		// The texture is copied into a folder named after the OBJ file, under the material's name
		// with a .png extension.
		assertArrayEquals(Files.readAllBytes(new File(in, "t.png").toPath()), Files.readAllBytes(new File(out, "copy/glass.png").toPath()));

		Layar3DModel copy = ObjLoader.loadModel(new File(out, "copy.obj"), FAIL);
		Layar3DModel.Material glass = copy.materials[0];
		assertEquals(0.25f, glass.diffuseColor.g, 0f);
		// Opacity, the unlit shader and blending switched off survive being written to the MTL and
		// read back.
		assertEquals(0.5f, glass.opacity, 0f);
		assertEquals(Layar3DModel.SHADER_NO_LIGHTING, glass.shader);
		assertFalse(glass.blend);
		assertEquals(Texture.TYPE_STATIC, glass.texture.getType());
		assertEquals(2.0f, copy.vertices[2].z, 0f);
	}
}
