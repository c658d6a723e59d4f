/*
 * Turns an image file into a Texture. A GIF with more than one frame becomes an AnimatedTexture:
 * each frame is composited onto a canvas the size of the first frame, encoded to PNG in a
 * temporary file and read back through readImage. Any other file, including a single-frame GIF, is
 * read whole by readImage. readImage rescales images whose sides are not powers of 2 and
 * re-encodes them in their own format. Failures go to the ErrorHandler and yield null.
 */
package com.pelvalia.model3d;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextureLoader {
	public static Texture loadTextureFromFile(File textureFile, ErrorHandler errorHandler) {
		// Only the file name's extension selects the GIF path; the file's content is not
		// inspected.
		if (textureFile.getName().toLowerCase().endsWith(".gif")) {
			try (ImageInputStream input = new FileImageInputStream(textureFile)) {
				ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
				reader.setInput(input);
				ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
				
				int width = 256;
				int height = 256;
				BufferedImage previous = null;

				// Passing true makes the reader scan the whole stream to count frames; with a
				// single frame, control falls through to the static path below.
				int num_images = reader.getNumImages(true);
				if (num_images > 1) {
					AnimatedTexture texture = new AnimatedTexture(num_images);
					for (int i = 0; i < num_images; i++) {
						IIOImage image = reader.readAll(i, null);
						
						String disposalMethod = "none";
						int delayTime = 1000;
						int imageWidth = 0;
						int imageHeight = 0;
						int imageLeftPosition = 0;
						int imageTopPosition = 0;

						Node data = null;
						Node node = image.getMetadata().getAsTree("javax_imageio_gif_image_1.0");
						NodeList children = node.getChildNodes();
						for (int c = 0; c < children.getLength(); c++) {
							Node child = children.item(c);
							if ("GraphicControlExtension".equals(child.getNodeName())) {
								data = child.getAttributes().getNamedItem("delayTime");
								if (data != null) {
									// GIF delays are stored in hundredths of a second, so a stored
									// 5 becomes 50; a frame without a GraphicControlExtension
									// keeps 1000.
									delayTime = Integer.parseInt(data.getNodeValue()) * 10;
								}
								data = child.getAttributes().getNamedItem("disposalMethod");
								if (data != null) {
									disposalMethod = data.getNodeValue();	
								}
							}
							if ("ImageDescriptor".equals(child.getNodeName())) {
								data = child.getAttributes().getNamedItem("imageWidth");
								if (data != null) {
									imageWidth = Integer.parseInt(data.getNodeValue());
								}
								data = child.getAttributes().getNamedItem("imageHeight");
								if (data != null) {
									imageHeight = Integer.parseInt(data.getNodeValue());
								}
								data = child.getAttributes().getNamedItem("imageLeftPosition");
								if (data != null) {
									imageLeftPosition = Integer.parseInt(data.getNodeValue());
								}
								data = child.getAttributes().getNamedItem("imageTopPosition");
								if (data != null) {
									imageTopPosition = Integer.parseInt(data.getNodeValue());
								}
							}
						}
						
						// The first frame's descriptor fixes the canvas for all frames, and later
						// frames are drawn at their offsets onto it, so a 200x100 first frame
						// gives 200x100 output frames.
						if (i == 0) {
							width = imageWidth;
							height = imageHeight;
						}
						
						// make a full-size image in the correct size
						BufferedImage fullFrame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = (Graphics2D) fullFrame.getGraphics();
						// Starting from the kept canvas lets a partial frame change only its own
						// region.
						if (previous != null) {
							g.drawImage(previous, 0, 0, null);
						}
						g.drawImage((BufferedImage) image.getRenderedImage(), imageLeftPosition, imageTopPosition, null);

						File tmpFile = File.createTempFile("frame" + i, ".png");
						ImageOutputStream output = new FileImageOutputStream(tmpFile);
						writer.setOutput(output);
						writer.write(fullFrame);
						output.close();
						
						// Routing through readImage also rescales each composited frame to
						// power-of-2 dimensions.
						byte[] frameData = readImage(tmpFile, errorHandler);
						tmpFile.delete();
						
						// This decides what the next frame is drawn over. none and doNotDispose keep
						// this canvas, and restoreToBackgroundColor starts from a transparent one.
						if (!"none".equals(disposalMethod)) {
							if ("doNotDispose".equals(disposalMethod)) {
								previous = fullFrame;
							} else if ("restoreToBackgroundColor".equals(disposalMethod)) {
								previous = null;
							} else if ("restoreToPrevious".equals(disposalMethod)) {
								
							}
						} else {
							previous = fullFrame;
						}
						
						
						texture.setFrame(i, frameData, delayTime);
					}
					return texture;
				}
			} catch (IOException e) {
				errorHandler.handleException(e);	
				return null;
			}
		}
		
		byte[] image = readImage(textureFile, errorHandler);
		return image != null ? new StaticTexture(image) : null;
	}

	/**
	 * Returns the file's bytes unchanged when they decode to power-of-2 sides or no ImageIO reader
	 * recognises them; otherwise returns the bytes of a rescaled copy. Any IOException is reported
	 * and yields null.
	 */
	public static byte[] readImage(File file, ErrorHandler errorHandler) {
		try (InputStream is = new FileInputStream(file)) {
			long length = file.length();
			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// A read may return fewer bytes than asked, so this loops until the array, sized by
			// file.length(), is full or the stream ends early.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length
							- offset)) >= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "
						+ file.getName());
			}

			// check if the image is proper for a texture (dimensions only)
			ImageInputStream iis = ImageIO
					.createImageInputStream(new ByteArrayInputStream(bytes));
			// The readers only identify the format, so the rescaled copy is written with the
			// matching writer; the pixels themselves come from ImageIO.read.
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			iis.close();
			while (it.hasNext()) {
				ImageReader reader = it.next();

				BufferedImage image = ImageIO
						.read(new ByteArrayInputStream(bytes));
				if (!isPowerOf2(image.getWidth())
						|| !isPowerOf2(image.getHeight())) {
					// Create re-sized image
					int width = closestPowerOf2(image.getWidth());
					int height = closestPowerOf2(image.getHeight());

					errorHandler.handleError("Texture dimensions "
							+ image.getWidth() + "x" + image.getHeight()
							+ " are not powers of 2. " + "Resizing to " + width
							+ "x" + height + ".");

					Image scaled = image.getScaledInstance(width,
							height, Image.SCALE_SMOOTH);
					// getScaledInstance need not return a BufferedImage, so the result is drawn
					// into one of the source's image type before encoding.
					if (!(scaled instanceof BufferedImage)) {
						BufferedImage bi = new BufferedImage(width, height,
								image.getType());
						Graphics2D g = bi.createGraphics();
						g.drawImage(scaled, null, null);
						scaled = bi;
					}

					ImageWriter writer = ImageIO.getImageWriter(reader);
					File tmpFile = File.createTempFile("l3d", "texture");
					tmpFile.deleteOnExit();
					ImageOutputStream ios = ImageIO
							.createImageOutputStream(tmpFile);
					writer.setOutput(ios);
					writer.write((BufferedImage) scaled);
					ios.close();

					// Reading the copy back repeats the dimension check, which now passes, so the
					// resized bytes are returned.
					return readImage(tmpFile, errorHandler);
				}
			}

			return bytes;
		} catch (IOException e) {
			errorHandler.handleException(e);
			return null;
		}
	}

	/**
	 * Halves even numbers until it reaches 1; 0, negatives and any odd value above 1 fail, so 12
	 * goes to 6, then 3, and gives false.
	 */
	private static boolean isPowerOf2(int n) {
		if (n == 1) {
			return true;
		}
		if (n < 1 || n % 2 > 0) {
			return false;
		}
		return isPowerOf2(n / 2);
	}

	/**
	 * Finds the smallest power of 2 not below n, then drops to the next lower one if it overshoots
	 * n by more than a quarter of itself: 300 gives 512 with overshoot 212 > 128, so 256; 450
	 * gives 512 with overshoot 62, so 512.
	 */
	private static int closestPowerOf2(int n) {
		int p = 1;
		while (p < n) {
			p *= 2;
		}
		int diff = p - n;
		if (diff > (p / 4)) {
			p = p / 2;
		}
		return p;
	}
}
