/*
 * Before each test, builds a two-face model from an OBJ and MTL with one PNG texture and one
 * three-frame GIF, then saves it with Layar3DModelLoader at each format version and loads it back.
 * The checks show what each version keeps or loses: names, opacity, exact floats, animated
 * textures. They also show how the minimum version follows the materials, and how an unsupported
 * version, a truncated stream and a failing output stream reach the ErrorHandler.
 */
package com.pelvalia.model3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Layar3DModelLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Layar3DModel model;

	@Before
	public void texturedModel() throws Exception {
		File dir = tmp.getRoot();
		// Both faces use the same three vertices, in opposite order, under different materials;
		// the third vertex (2, 5, 3) becomes z 5 after loading.
		TestFiles.write(dir, "box.obj", "mtllib box.mtl", "v 0 0 0", "v 2 0 0", "v 2 5 3", "vt 0.5 0.25",
				"usemtl still", "f 1/1 2/1 3/1", "usemtl moving", "f 3/1 2/1 1/1");
		TestFiles.write(dir, "box.mtl", "newmtl still", "Ks 0.25 0.5 0.75", "map_Kd s.png", "newmtl moving", "map_Kd a.gif");
		TestFiles.png(dir, "s.png", 2, 2, Color.BLUE);
		// GIF delays 1, 2 and 3 come back as frame delays 10, 20 and 30, as the check on frame 2
		// shows.
		TestFiles.gif(dir, "a.gif", new Color[] { Color.RED, Color.GREEN, Color.BLUE }, new int[] { 1, 2, 3 });
		model = ObjLoader.loadModel(new File(dir, "box.obj"), ObjLoaderTest.FAIL);
		((AnimatedTexture) model.materials[1].texture).setLoopCount(4);
	}

	/**
	 * Saves into memory at the given version and loads the bytes straight back; with FAIL any
	 * error reported by either step fails the test.
	 */
	private static Layar3DModel roundTrip(Layar3DModel model, int version) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Layar3DModelLoader.save(out, model, ObjLoaderTest.FAIL, version);
		return Layar3DModelLoader.loadModel(new ByteArrayInputStream(out.toByteArray()), ObjLoaderTest.FAIL);
	}

	@Test
	public void minimumVersionFollowsTheMaterials() {
		// The animated texture alone raises the minimum to VERSION_ANIMATED, an opacity below 1
		// raises it to VERSION_6, and a model without materials needs only VERSION.
		assertEquals(Layar3DModelLoader.VERSION_ANIMATED, Layar3DModelLoader.getMinimumVersion(model));
		model.materials[0].opacity = 0.5f;
		assertEquals(Layar3DModelLoader.VERSION_6, Layar3DModelLoader.getMinimumVersion(model));
		model.materials = null;
		assertEquals(Layar3DModelLoader.VERSION, Layar3DModelLoader.getMinimumVersion(model));
		// the largest extent of the 2 x 5 x 3 box (turned on loading)
		assertEquals(5f, model.getSize(), 0f);
	}

	@Test
	public void eachVersionKeepsWhatItCanStore() throws Exception {
		AnimatedTexture animated = (AnimatedTexture) model.materials[1].texture;
		model.materials[0].opacity = 0.5f;
		// a name is kept to the 255 bytes its length byte can count
		String longName = "m".repeat(300);
		model.materials[0].name = longName;

		// The newest version keeps opacity, specular colour, exact float coordinates, the loop
		// count and every frame with its delay.
		Layar3DModel v3 = roundTrip(model, Layar3DModelLoader.VERSION_6);
		// The name is all 'm', one UTF-8 byte per character, so 255 bytes are exactly the first
		// 255 characters.
		assertEquals(longName.substring(0, 255), v3.materials[0].name);
		assertEquals("moving", v3.materials[1].name);
		assertEquals(0.5f, v3.materials[0].opacity, 0f);
		assertEquals(0.75f, v3.materials[0].specularColor.b, 0f);
		assertArrayEquals(model.materials[0].texture.getTextureData(), v3.materials[0].texture.getTextureData());
		AnimatedTexture loaded = (AnimatedTexture) v3.materials[1].texture;
		assertEquals(4, loaded.getLoopCount());
		assertEquals(3, loaded.getFrameCount());
		assertEquals(30, loaded.getFrameDelay(2));
		assertArrayEquals(animated.getFrameData(1), loaded.getFrameData(1));
		assertEquals(5f, v3.vertices[2].z, 0f);
		assertArrayEquals(new int[] { 3, 2, 1 }, v3.faces[1].v);
		assertEquals(1, v3.useMaterial[1].material);

		// This version stores no names, so a generated "material2" is read back. Opacity reads
		// back as 1, and colours and texture coordinates round to within 1/65536.
		Layar3DModel v2 = roundTrip(model, Layar3DModelLoader.VERSION_ANIMATED);
		assertEquals("material2", v2.materials[1].name);
		assertEquals(1f, v2.materials[0].opacity, 0f);
		assertEquals(0.75f, v2.materials[0].specularColor.b, 1f / 65536);
		// The PNG material stays static and the GIF stays animated with all three frames.
		assertEquals(Texture.TYPE_STATIC, v2.materials[0].texture.getType());
		assertEquals(3, ((AnimatedTexture) v2.materials[1].texture).getFrameCount());
		assertEquals(0.25f, v2.textureCoords[0].v, 1f / 65536);

		Layar3DModel v1 = roundTrip(model, Layar3DModelLoader.VERSION);
		assertArrayEquals(model.materials[0].texture.getTextureData(), v1.materials[0].texture.getTextureData());
		// an animated texture is kept as its first frame
		assertEquals(Texture.TYPE_STATIC, v1.materials[1].texture.getType());
		// Pixel (1, 1) is red, the colour of the GIF's first frame.
		assertEquals(Color.RED.getRGB(), ImageIO.read(new ByteArrayInputStream(v1.materials[1].texture.getTextureData())).getRGB(1, 1));
		assertEquals(2f, v1.vertices[1].x, 0f);
	}

	@Test
	public void newerTruncatedAndUnwritableFilesAreReported() {
		// One-element arrays let the anonymous handler record what it was given for the assertions
		// that follow.
		final String[] error = new String[1];
		final Exception[] exception = new Exception[1];
		ErrorHandler handler = new ErrorHandler() {
			public void handleMessage(String message) {
			}

			public void handleException(Exception e) {
				exception[0] = e;
			}

			public void handleError(String message) {
				error[0] = message;
			}
		};
		// A buffer holding "L3D" and then version 4 in the version field; the loader rejects it
		// through handleError and returns null.
		byte[] future = new byte[31];
		future[0] = 'L';
		future[1] = '3';
		future[2] = 'D';
		future[3] = 4;
		assertNull(Layar3DModelLoader.loadModel(new ByteArrayInputStream(future), handler));
		assertEquals("Layar3D version 4 is not supported.", error[0]);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Layar3DModelLoader.save(out, model, handler, Layar3DModelLoader.VERSION_6);
		// Dropping the last byte makes reading run out of data; the EOFException is passed to
		// handleException and loadModel returns null.
		byte[] truncated = Arrays.copyOf(out.toByteArray(), out.size() - 1);
		assertNull(Layar3DModelLoader.loadModel(new ByteArrayInputStream(truncated), handler));
		assertTrue(exception[0] instanceof EOFException);

		// Every write throws, and save hands the IOException to handleException instead of
		// throwing it.
		Layar3DModelLoader.save(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		}, model, handler);
		assertEquals("disk full", exception[0].getMessage());
	}
}
