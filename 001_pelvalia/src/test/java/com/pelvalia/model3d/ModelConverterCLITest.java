/*
 * Before each test, writes a house model (OBJ, MTL and a PNG) to a temporary folder. Each test
 * then runs ModelConverterCLI in a separate JVM with the test's classpath and that folder as
 * working directory. It inspects the combined console output, the exit code and the .l3d files
 * written, then loads them back with Layar3DModelLoader. The tests cover how MTL attributes map
 * onto materials, triangulation and negative indices, output file naming, version choice, editing
 * options, textures from images and GIFs, usage and exit codes, and reported loader errors.
 */
package com.pelvalia.model3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter started as its own program, the way the jar runs it, on files made here.
 */
public class ModelConverterCLITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void house() throws IOException {
		dir = tmp.getRoot();
		// A four-vertex wall quad and a roof triangle whose indices are all negative; vertex 5
		// sits at z 0.1 so the axis turn on loading can be seen.
		TestFiles.write(dir, "house.obj",
				"mtllib house.mtl",
				"v 0 0 0", "v 2 0 0", "v 2 2 0", "v 0 2 0", "v 1 3 0.1",
				"vt 0 0", "vt 1 0", "vt 1 1",
				"vn 0 0 1",
				"usemtl wall",
				"f 1/1/1 2/2/1 3/3/1 4/3/1",
				"usemtl roof",
				"f -2/-3/-1 -3/-2/-1 -1/-1/-1");
		// The wall's Tr 0.5 gives opacity 0.5 with blending; the roof gives opacity 0.25 even
		// though Tr 0.9 follows d 0.25. Its illum 0 selects SHADER_NO_LIGHTING, and #l3d_blend 0
		// turns blending off.
		TestFiles.write(dir, "house.mtl",
				"newmtl wall",
				"Ka 0.1 0.2 0.3", "Kd 0.4 0.5 0.6", "Ks 0.7 0.8 0.9", "Ns 12", "Tr 0.5",
				"map_Kd brick.png",
				"newmtl roof",
				"d 0.25", "Tr 0.9", "illum 0", "#l3d_blend 0");
		TestFiles.png(dir, "brick.png", 4, 4, Color.RED);
	}

	/** Output and exit code of one run of the converter in dir. */
	static class Run {
		String out;
		int code;
	}

	/**
	 * Uses the java binary of the running JVM and its classpath, so the child finds the converter
	 * and the test's classes. Standard error is merged into the output so error messages are
	 * captured. The output is read to its end before waitFor, so a full pipe cannot block the
	 * child.
	 */
	static Run convert(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ModelConverterCLI.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		Run run = new Run();
		run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		run.code = process.waitFor();
		return run;
	}

	static int fileVersion(File l3d) throws IOException {
		// Wrapping at offset 3 with length 4 reads the four bytes after the three-byte header as a
		// little-endian int.
		return ByteBuffer.wrap(Files.readAllBytes(l3d.toPath()), 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static Layar3DModel load(File l3d) throws IOException {
		try (FileInputStream in = new FileInputStream(l3d)) {
			return Layar3DModelLoader.loadModel(in);
		}
	}

	private static void assertColor(float r, float g, float b, Layar3DModel.Color color) {
		assertArrayEquals(new float[] { r, g, b }, new float[] { color.r, color.g, color.b }, 1e-6f);
	}

	@Test
	public void objWithMaterialsBecomesL3d() throws Exception {
		Run run = convert(dir, "-o", "out", "house.obj");
		// The converter's output is the failure message, so a failed run shows what it printed.
		assertEquals(run.out, 0, run.code);
		File l3d = new File(dir, "out.l3d");
		// an opacity below 1 needs the newest version
		assertEquals(3, fileVersion(l3d));
		Layar3DModel model = load(l3d);

		Layar3DModel.Material wall = model.materials[0];
		assertEquals("wall", wall.name);
		assertColor(0.1f, 0.2f, 0.3f, wall.ambientColor);
		assertColor(0.4f, 0.5f, 0.6f, wall.diffuseColor);
		assertColor(0.7f, 0.8f, 0.9f, wall.specularColor);
		assertEquals(12f, wall.specularExponent, 0f);
		assertEquals(0.5f, wall.opacity, 0f);
		assertTrue(wall.blend);
		assertEquals(Layar3DModel.SHADER_DEFAULT, wall.shader);
		assertArrayEquals(Files.readAllBytes(new File(dir, "brick.png").toPath()), wall.texture.getTextureData());
		Layar3DModel.Material roof = model.materials[1];
		assertEquals(0.25f, roof.opacity, 0f);
		assertEquals(Layar3DModel.SHADER_NO_LIGHTING, roof.shader);
		assertFalse(roof.blend);

		// the quad gives two triangles, the roof's negative indices count back from the last ones read
		assertEquals(3, model.faces.length);
		// With 5 vertices, 3 texture coordinates and 1 normal read, -2/-3/-1 resolves to vertex 4,
		// texture 1 and normal 1, -3/-2/-1 to 3, 2, 1 and -1/-1/-1 to 5, 3, 1.
		assertArrayEquals(new int[] { 4, 3, 5 }, model.faces[2].v);
		assertArrayEquals(new int[] { 1, 2, 3 }, model.faces[2].t);
		assertArrayEquals(new int[] { 1, 1, 1 }, model.faces[2].n);
		// The quad became faces 0 and 1, so the roof's material starts at face 2.
		assertEquals(2, model.useMaterial[1].faceIndex);
		assertEquals(1, model.useMaterial[1].material);
		// loading turns the .obj's y up into z up
		Layar3DModel.Coord3D top = model.vertices[4];
		// Vertex 5, (1, 3, 0.1) in the .obj, is stored as (x, -z, y).
		assertArrayEquals(new float[] { 1, -0.1f, 3 }, new float[] { top.x, top.y, top.z }, 1e-6f);
	}

	@Test
	public void outputNameComesFromTheInputOrFromO() throws Exception {
		// The input is in a subfolder with an upper-case name. The output, house.l3d, is written
		// in the working directory with a lower-case name and a new extension, while a name given
		// with -o is kept exactly as written.
		File models = tmp.newFolder("Models");
		Files.copy(new File(dir, "house.obj").toPath(), new File(models, "House.OBJ").toPath());
		Files.copy(new File(dir, "house.mtl").toPath(), new File(models, "house.mtl").toPath());
		Files.copy(new File(dir, "brick.png").toPath(), new File(models, "brick.png").toPath());

		convert(dir, "Models/House.OBJ");
		assertTrue(new File(dir, "house.l3d").isFile());
		convert(dir, "-o", "Kept.L3D", "house.obj");
		assertTrue(new File(dir, "Kept.L3D").isFile());
	}

	@Test
	public void l3dIsSavedForTheRequestedVersion() throws Exception {
		// The first run makes house.l3d from the .obj; the others convert that .l3d again at the
		// default version, -v 3 and -v 5.
		convert(dir, "house.obj");
		convert(dir, "-o", "default", "house.l3d");
		convert(dir, "-v", "3", "-o", "v3", "house.l3d");
		convert(dir, "-v", "5", "-o", "v5", "house.l3d");

		// The default writes file version 3, -v 3 writes version 1 and -v 5 writes version 2.
		assertEquals(3, fileVersion(new File(dir, "default.l3d")));
		Layar3DModel newest = load(new File(dir, "default.l3d"));
		assertEquals("roof", newest.materials[1].name);
		assertEquals(-0.1f, newest.vertices[4].y, 0f);

		assertEquals(1, fileVersion(new File(dir, "v3.l3d")));
		Layar3DModel v1 = load(new File(dir, "v3.l3d"));
		// 16.16 fixed point: 0.1 loses its last bits, names and opacity are not stored
		assertNotEquals(-0.1f, v1.vertices[4].y, 0f);
		assertEquals(-0.1f, v1.vertices[4].y, 1f / 65536);
		// No names are stored in version 1, so the second material reads back as "material2".
		assertEquals("material2", v1.materials[1].name);
		assertEquals(1f, v1.materials[1].opacity, 0f);
		assertEquals(Texture.TYPE_STATIC, v1.materials[0].texture.getType());

		assertEquals(2, fileVersion(new File(dir, "v5.l3d")));
		Layar3DModel v2 = load(new File(dir, "v5.l3d"));
		assertEquals(-0.1f, v2.vertices[4].y, 1f / 65536);
		// Version 2 keeps the texture bytes unchanged.
		assertArrayEquals(newest.materials[0].texture.getTextureData(), v2.materials[0].texture.getTextureData());
	}

	@Test
	public void editsRunInMainsOrder() throws Exception {
		// Materials a, b, a in that order, so regrouping by material changes the face order.
		TestFiles.write(dir, "plain.obj",
				"mtllib plain.mtl",
				"v 0 0 0", "v 1 0 0", "v 0 1 0", "v 0 0 1",
				"vn 1 0 0",
				"usemtl a", "f 1//1 2//1 3//1",
				"usemtl b", "f 1//1 2//1 4//1",
				"usemtl a", "f 1//1 3//1 4//1");
		TestFiles.write(dir, "plain.mtl", "newmtl a", "Kd 0.1 0.1 0.1", "newmtl b", "Kd 0.2 0.2 0.2");

		// Combined effect of these options, checked below: faces regrouped by material, diffuse
		// colours set to white, a further turn about X, and the file's normal replaced by one
		// computed normal per face.
		convert(dir, "-m", "-w", "-x", "-d", "-f", "plain.obj");
		Layar3DModel model = load(new File(dir, "plain.l3d"));
		// both faces of material a first, then b's
		assertArrayEquals(new int[] { 1, 2, 3 }, model.faces[0].v);
		assertArrayEquals(new int[] { 1, 3, 4 }, model.faces[1].v);
		assertArrayEquals(new int[] { 1, 2, 4 }, model.faces[2].v);
		// Material b starts after both of a's faces.
		assertEquals(2, model.useMaterial[1].faceIndex);
		assertColor(1, 1, 1, model.materials[0].diffuseColor);
		assertColor(1, 1, 1, model.materials[1].diffuseColor);
		// loading and -x each turn 90 degrees about X: the .obj's y ends up as -y
		assertEquals(-1f, model.vertices[2].y, 1e-6f);
		// the given normal is dropped, then one normal per face from the turned vertices
		assertEquals(3, model.normals.length);
		assertArrayEquals(new int[] { 1, 1, 1 }, model.faces[0].n);
		assertEquals(-1f, model.normals[0].z, 1e-6f);

		// With -X alone the .obj's y of 1 comes back as y 1. The given normal along x, which a
		// turn about X leaves unchanged, is kept.
		convert(dir, "-X", "plain.obj");
		model = load(new File(dir, "plain.l3d"));
		assertEquals(1f, model.vertices[2].y, 1e-6f);
		assertEquals(1f, model.normals[0].x, 1e-6f);
	}

	@Test
	public void textureFromImageOrAnimatedGif() throws Exception {
		// A 3 x 5 image is resized to 4 x 4, the next powers of 2, and the converter reports this.
		TestFiles.png(dir, "odd.png", 3, 5, Color.BLUE);
		Run run = convert(dir, "-t", "odd.png", "-o", "still", "house.obj");
		assertTrue(run.out, run.out.contains("Texture dimensions 3x5 are not powers of 2. Resizing to 4x4."));
		BufferedImage still = ImageIO.read(new ByteArrayInputStream(load(new File(dir, "still.l3d")).materials[1].texture.getTextureData()));
		assertEquals(4, still.getWidth());
		assertEquals(4, still.getHeight());

		// the second frame only paints its bottom right 2x2 corner over the first
		TestFiles.gif(dir, "blink.gif", new Color[] { Color.RED, Color.GREEN }, new int[] { 5, 10 }, 4, 2);
		// GIF delays 5 and 10 come back as frame delays 50 and 100.
		convert(dir, "-t", "blink.gif", "-o", "blink", "house.obj");
		Texture texture = load(new File(dir, "blink.l3d")).materials[0].texture;
		assertEquals(Texture.TYPE_ANIMATED, texture.getType());
		AnimatedTexture animated = (AnimatedTexture) texture;
		assertEquals(2, animated.getFrameCount());
		assertEquals(50, animated.getFrameDelay(0));
		assertEquals(100, animated.getFrameDelay(1));
		BufferedImage second = ImageIO.read(new ByteArrayInputStream(animated.getFrameData(1)));
		// The stored second frame is the composite: green where it painted, at (2, 2), and the
		// first frame's red elsewhere, at (1, 1).
		assertEquals(Color.GREEN.getRGB(), second.getRGB(2, 2));
		assertEquals(Color.RED.getRGB(), second.getRGB(1, 1));
	}

	@Test
	public void usageAndExitCodes() throws Exception {
		// -h prints usage and exits with 0.
		Run help = convert(dir, "-h");
		assertEquals(0, help.code);
		assertTrue(help.out.contains("usage: Layar3DModelConverterCLI [options] <inputfile.obj>"));
		assertTrue(help.out.contains(" -t : Load the given image file as texture on the material(s)."));

		// An unknown option or an unparsable version exits with 2 and names the problem.
		Run unknown = convert(dir, "-q", "house.obj");
		assertEquals(2, unknown.code);
		assertTrue(unknown.out.contains("Unknown option '-q'"));
		assertTrue(unknown.out.contains("usage:"));

		Run badVersion = convert(dir, "-v", "three", "house.obj");
		assertEquals(2, badVersion.code);
		assertTrue(badVersion.out.contains("three"));

		// Without arguments, or with an input that is not .obj or .l3d, usage is printed and the
		// exit code is still 0.
		for (String[] args : new String[][] { {}, { "house.mtl" } }) {
			Run usage = convert(dir, args);
			assertEquals(0, usage.code);
			assertTrue(usage.out.contains("usage:"));
		}
		// None of the runs above converted anything.
		assertFalse(new File(dir, "house.l3d").exists());
	}

	@Test
	public void loaderErrorsArePrinted() throws Exception {
		// Three inputs that each fail: no faces, a usemtl without mtllib, and text saved under an
		// .l3d name. Each error is printed and no output file is written.
		TestFiles.write(dir, "empty.obj", "v 0 0 0");
		TestFiles.write(dir, "nomtl.obj", "v 0 0 0", "usemtl a", "f 1 1 1");
		TestFiles.write(dir, "text.l3d", "this is no model, but long enough for a header");

		assertTrue(convert(dir, "empty.obj").out.contains("Model does not contain any faces"));
		assertTrue(convert(dir, "nomtl.obj").out.contains("Trying to use material without a loaded material file"));
		assertTrue(convert(dir, "-o", "out", "text.l3d").out.contains("File does not contain a valid Layar3D model."));
		assertFalse(new File(dir, "empty.l3d").exists());
		assertFalse(new File(dir, "out.l3d").exists());
	}
}
