/*
 * Creates test input files in a given directory: UTF-8 text files built from lines, single-colour
 * PNG images and animated GIFs. The png and gif methods both get their pixels from image. The gif
 * method writes every frame through the GIF writer's sequence calls, which must run in this order:
 * prepareWriteSequence once, writeToSequence once per frame, then endWriteSequence.
 */
package com.pelvalia.model3d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Input files the tests make: text files, a plain image and an animated GIF.
 */
class TestFiles {

	static File write(File dir, String name, String... lines) throws IOException {
		File file = new File(dir, name);
		// The lines are joined with "\n" and a final newline is added. So write(dir, "a.txt", "x",
		// "y") gives "x\ny\n", and with no lines the file holds only "\n".
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static BufferedImage image(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same colour. TYPE_INT_RGB keeps no alpha, so any transparency in
		// the colour is lost.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, color.getRGB());
		return image;
	}

	static File png(File dir, String name, int width, int height, Color color) throws IOException {
		File file = new File(dir, name);
		ImageIO.write(image(width, height, color), "png", file);
		return file;
	}

	/**
	 * An animated 4x4 GIF, one frame per colour, each shown for its delay in hundredths of a second.
	 * A frame given a smaller size covers only that square in the bottom right corner.
	 */
	static File gif(File dir, String name, Color[] colors, int[] delays, int... sizes) throws IOException {
		File file = new File(dir, name);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < colors.length; i++) {
				// Frames past the end of sizes use the full 4. For example, sizes {2} with three
				// colours gives frames of 2, 4 and 4.
				int size = i < sizes.length ? sizes[i] : 4;
				BufferedImage image = image(size, size, colors[i]);
				ImageWriteParam param = writer.getDefaultWriteParam();
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
				// The frame metadata is edited as a tree in the GIF native format. Changes to root
				// only take effect once setFromTree copies them back.
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				// There must be a delay for every colour, or delays[i] throws
				// ArrayIndexOutOfBoundsException.
				control.setAttribute("delayTime", Integer.toString(delays[i]));
				IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
				// Placing the frame at 4 - size pins it to the bottom right. A size of 1 sits at
				// (3,3), and a size of 4 sits at (0,0) and covers the whole image.
				descriptor.setAttribute("imageLeftPosition", Integer.toString(4 - size));
				descriptor.setAttribute("imageTopPosition", Integer.toString(4 - size));
				metadata.setFromTree("javax_imageio_gif_image_1.0", root);
				writer.writeToSequence(new IIOImage(image, null, metadata), param);
			}
			// This finishes the GIF stream, and it must happen before try-with-resources closes
			// the output.
			writer.endWriteSequence();
		}
		return file;
	}
}
