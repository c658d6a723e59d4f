/*
 * Loads small OBJ models and checks ModelEditor's dimensions, mirroring, scaling and face
 * flipping, and how face normals are computed when some triangles have no area.
 */
package com.pelvalia.model3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static float[] xyz(Layar3DModel.Coord3D c) {
		return new float[] { c.x, c.y, c.z };
	}

	@Test
	public void mirrorScaleFlipAndDimensions() throws Exception {
		TestFiles.write(tmp.getRoot(), "t.obj", "v 1 2 3", "v -1 0 4", "v 0 5 -2", "vt 0 0", "vt 1 0", "vt 1 1",
				"vn 0 1 0", "vn 0 0 1", "f 1/1/1 2/2/1 3/3/2");
		Layar3DModel model = ObjLoader.loadModel(new File(tmp.getRoot(), "t.obj"), ObjLoaderTest.FAIL);
		// loaded as (x, -z, y)
		ModelEditor.Dimensions dim = ModelEditor.getDimensions(model);
		// Loaded as (x, -z, y), the vertices are (1, -3, 2), (-1, -4, 0) and (0, 2, 5), which give
		// these minimum and maximum values.
		assertArrayEquals(new float[] { -1, 1, -4, 2, 0, 5 }, new float[] { dim.minX, dim.maxX, dim.minY, dim.maxY, dim.minZ, dim.maxZ }, 0f);

		ModelEditor.mirror(model, ModelEditor.AXIS_X);
		ModelEditor.mirror(model, ModelEditor.AXIS_Z);
		// Vertex 1, (1, -3, 2), mirrored in X and Z becomes (-1, -3, -2).
		assertArrayEquals(new float[] { -1, -3, -2 }, xyz(model.vertices[0]), 0f);

		ModelEditor.scale(model, 2);
		// Vertex 3, (0, 2, 5), becomes (0, 2, -5) after mirroring and (0, 4, -10) after scaling by
		// 2, while the normal keeps length 1.
		assertArrayEquals(new float[] { 0, 4, -10 }, xyz(model.vertices[2]), 0f);
		assertArrayEquals(new float[] { 0, 0, 1 }, xyz(model.normals[0]), 0f);

		ModelEditor.flipFaces(model);
		// Flipping swaps the second and third entries of v, t and n alike, so n (1, 1, 2) becomes
		// (1, 2, 1).
		assertArrayEquals(new int[] { 1, 3, 2 }, model.faces[0].v);
		assertArrayEquals(new int[] { 1, 3, 2 }, model.faces[0].t);
		assertArrayEquals(new int[] { 1, 2, 1 }, model.faces[0].n);
	}

	@Test
	public void degenerateFacesShareAZeroNormal() throws Exception {
		// Faces 2 and 3 use the collinear points (0,0,0), (1,0,0) and (2,0,0) and have no area.
		TestFiles.write(tmp.getRoot(), "d.obj", "v 0 0 0", "v 1 0 0", "v 0 1 0", "v 2 0 0", "f 1 2 3", "f 1 2 4", "f 2 1 4");
		Layar3DModel model = ObjLoader.loadModel(new File(tmp.getRoot(), "d.obj"), ObjLoaderTest.FAIL);

		ModelEditor.calculateFaceNormals(model);
		// Both zero-area faces share one zero normal, so face 1's normal and that one make two,
		// and face 3 points at normal 2.
		assertEquals(2, model.normals.length);
		assertArrayEquals(new float[] { 0, 0, 0 }, xyz(model.normals[1]), 0f);
		assertArrayEquals(new int[] { 2, 2, 2 }, model.faces[2].n);
	}
}
