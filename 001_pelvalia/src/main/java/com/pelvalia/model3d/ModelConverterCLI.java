/*
 * Converts a single .obj or .l3d model into an .l3d file from the command line. main registers
 * each option with the jargs parser through addHelp, so printUsage can list it. It then parses the
 * arguments, loads the input file and applies the chosen ModelEditor edits in the order written.
 * Finally it saves at the smaller of the model's minimum version and the requested one.
 */
package com.pelvalia.model3d;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jargs.gnu.CmdLineParser;

/**
 * Simple Command Line model conversion tool for .obj and .l3d models.
 */
public class ModelConverterCLI extends CmdLineParser {
	
	/**
	 * Usage lines in registration order; printUsage prints them as they stand.
	 */
	List<String> optionHelpStrings = new ArrayList<String>();
	
	public Option addHelp(Option option, String helpString) {
		
		// Only the short form is listed, so -o prints as ' -o : Output file...'.
		optionHelpStrings.add(" -" + option.shortForm() + " : " + helpString);
		// Returning the same option lets main wrap each registration inline and keep the
		// reference.
		return option;
	}
	
	public void printUsage() {
		
		System.out.println("Layar 3D Model Converter - Version " + MyConfig.VERSION);
		System.out.println("usage: Layar3DModelConverterCLI [options] <inputfile.obj>");
		Iterator<String> i = optionHelpStrings.iterator();
		while (i.hasNext()) {
			System.out.println(i.next());
		}
	}
	
	/**
	 * Sends errors and messages alike to standard output and prints exception stack traces; main
	 * hands it to every loader and to the save call.
	 */
	static final ErrorHandler CONSOLE_ERROR_HANDLER = new ErrorHandler() {
		
		@Override
		public void handleError(String error) {
			System.out.println(error);
		}
		
		@Override
		public void handleMessage(String message) {
			System.out.println(message);
		}
		
		@Override
		public void handleException(Exception e) {
			e.printStackTrace();
		}
		
	};
	
	public static void main(String[] args) {
		ModelConverterCLI parser = new ModelConverterCLI();
		Option output = parser.addHelp(parser.addStringOption('o', "output"), "Output file. If omitted, the filename will be based on input filename.");
		Option version = parser.addHelp(parser.addDoubleOption('v', "version"),
				"Save for version. Force saving for a specific version of Layar (e.g. 3 for stripping animated textures, 4 for stripping the advanced material options)");
		Option dropNormals = parser.addHelp(parser.addBooleanOption('d', "dropnormals"), "Drop normals. Let the client calculate smooth normals.");
		Option faceNormals = parser.addHelp(parser.addBooleanOption('f', "facenormals"),
				"Calculate face normals. Use normals per face causing hard edges in the model.");
		Option optimizeMaterials = parser.addHelp(parser.addBooleanOption('m', "materials"),
				"Optimize materials. Groups the faces by material to improve rendering performance.");
		Option whiteDiffuse = parser.addHelp(parser.addBooleanOption('w', "white"), "Make diffuse color white. Used to solve dark textured models.");
		Option textureMap = parser.addHelp(parser.addStringOption('t', "texture"), "Load the given image file as texture on the material(s).");
		Option rotateX90 = parser.addHelp(parser.addBooleanOption('x', "xrotate"),
				"Rotate model 90 degrees around the X axis. Can be used to fix orientation of .obj file.");
		Option rotateX90min = parser.addHelp(parser.addBooleanOption('X', "xrotatemin"),
				"Rotate model -90 degrees around the X axis. Can be used to fix orientation of .obj file.");
		Option help = parser.addHelp(parser.addBooleanOption('h', "help"), "Show this help message.");
		
		ErrorHandler errorHandler = CONSOLE_ERROR_HANDLER;
		
		try {
			// parse the arguments.
			parser.parse(args);
		} catch (OptionException e) {
			// A malformed or unknown option ends the run with exit status 2 after showing usage.
			System.err.println(e.getMessage());
			parser.printUsage();
			System.exit(2);
		}
		
		// An unset boolean option yields null, so comparing with Boolean.TRUE avoids unboxing
		// null.
		if (Boolean.TRUE.equals(parser.getOptionValue(help))) {
			parser.printUsage();
			System.exit(0);
		}
		
		// Extract the non-optional parameter
		String[] objects = parser.getRemainingArgs();
		// Exactly one positional argument ending in .obj or .l3d, in any letter case, is required;
		// anything else prints usage and exits with status 0.
		if ((objects.length != 1)
				|| (!objects[0].toLowerCase().endsWith(".obj") && !objects[0].toLowerCase().endsWith(".l3d"))) {
			parser.printUsage();
			System.exit(0);
		}
		File inputFile = new File(objects[0]);
		
		// The default output name drops the input's directory and is lowercased, so
		// 'models/Car.OBJ' becomes 'car.l3d' in the working directory; an .l3d input keeps its
		// lowercased name.
		String outputValue = (String) parser.getOptionValue(output, inputFile.getName().toLowerCase().replace(".obj", ".l3d"));
		// An -o value without the extension gets it appended, so 'out' becomes 'out.l3d'.
		File l3dFile = outputValue.toLowerCase().endsWith(".l3d") ? new File(outputValue) : new File(outputValue + ".l3d");
		
		Layar3DModel model = null;
		
		// Determine the type of file
		// If obj -> load as obj file. If l3d -> load as l3d file
		if (inputFile.getName().toLowerCase().endsWith(".l3d")) {
			try {
				// A missing file only prints a stack trace, leaving model null so nothing is
				// saved.
				model = Layar3DModelLoader.loadModel(new FileInputStream(inputFile), errorHandler);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
		} else {
			model = ObjLoader.loadModel(inputFile, errorHandler);
		}
		
		// -----------------------------
		// If <model> is not null, try to perform the modifications as specified
		if (model != null) {
			
			// -----------------------------
			// Optimize Materials
			if ((Boolean) parser.getOptionValue(optimizeMaterials, Boolean.FALSE)) {
				ModelEditor.optimizeMaterials(model);
			}
			
			// -----------------------------
			// Make Diffuse White
			if ((Boolean) parser.getOptionValue(whiteDiffuse, Boolean.FALSE)) {
				ModelEditor.whiteDiffuse(model);
			}
			
			// -----------------------------
			// Rotate along the X axis
			if ((Boolean) parser.getOptionValue(rotateX90, Boolean.FALSE)) {
				ModelEditor.rotate(model, ModelEditor.AXIS_X, ModelEditor.ROTATE_FORWARD);
			}
			
			// -----------------------------
			// Rotate along the X axis
			if ((Boolean) parser.getOptionValue(rotateX90min, Boolean.FALSE)) {
				// Given together with -x, this undoes the forward turn, so y and z return to their
				// original values.
				ModelEditor.rotate(model, ModelEditor.AXIS_X, ModelEditor.ROTATE_BACKWARD);
			}
			
			// -----------------------------
			// Drop normals
			if ((Boolean) parser.getOptionValue(dropNormals, Boolean.FALSE)) {
				// Given both -d and -f, normals are dropped first and then rebuilt as one normal
				// per face.
				ModelEditor.dropNormals(model);
			}
			
			// -----------------------------
			// Calculate face normals
			if ((Boolean) parser.getOptionValue(faceNormals, Boolean.FALSE)) {
				ModelEditor.calculateFaceNormals(model);
			}
			
			// -----------------------------
			// Set texture
			String textureValue = (String) parser.getOptionValue(textureMap, null);
			if (textureValue != null) {
				// The same Texture object is assigned to every material; a model without materials
				// is left untouched.
				Texture texture = TextureLoader.loadTextureFromFile(new File(textureValue), errorHandler);
				ModelEditor.setTexture(model, texture);
			}
			
			// -----------------------------
			// Set version
			int reqVersion = 3;
			// An unset -v defaults to 6. Values below 4 map to version 1, values from 4 up to
			// below 6 map to 2, and 6 or above keeps 3; for example, -v 4.5 gives 2.
			double versionValue = (Double) parser.getOptionValue(version, new Double(6));
			if (versionValue < 4) {
				reqVersion = 1;
			} else if (versionValue < 6) {
				reqVersion = 2;
			}
			
			// -----------------------------
			// Check version of Model file and compare to requested version
			// The actual saved version will be the SMALLEST of both
			
			int minVersion = Layar3DModelLoader.getMinimumVersion(model);
			
			try {
				// With -v 3 and a model minimum of 2, this saves at version 1.
				Layar3DModelLoader.save(new FileOutputStream(l3dFile), model, errorHandler, Math.min(minVersion, reqVersion));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
