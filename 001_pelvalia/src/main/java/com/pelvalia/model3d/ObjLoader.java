/*
 * Reads a Wavefront OBJ model and its MTL material library into a Layar3DModel, and writes such a
 * model back out as an OBJ/MTL pair. loadModel reads the OBJ file twice. The first pass counts
 * vertex, texture-coordinate and normal lines to size the model's arrays, and loads the material
 * library when an mtllib line appears. The second pass fills those arrays, hands each face line to
 * ObjTriangulateUtil to split into triangles, and records material switches by triangle index.
 * loadMaterials likewise reads the MTL file twice and returns a name-to-index map that loadModel
 * uses to resolve usemtl lines. saveModel writes the material file first, copying textures into a
 * sub folder, then the OBJ file, with saveFaces writing each run of triangles between material
 * switches.
 */
package com.pelvalia.model3d;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.pelvalia.model3d.Layar3DModel.Color;
import com.pelvalia.model3d.Layar3DModel.Coord2D;
import com.pelvalia.model3d.Layar3DModel.Coord3D;
import com.pelvalia.model3d.Layar3DModel.Face;
import com.pelvalia.model3d.Layar3DModel.Material;
import com.pelvalia.model3d.Layar3DModel.UseMaterial;

/**
 * Every member is static and the class keeps no fields, so calls share no state between them.
 */
public class ObjLoader {

    /**
     * Loads a 3D model from a Wavefront obj file. Also loads the materials used by this 3D model
     * from the mtl file specified in the obj file.
     * @param objFile The obj file
     * @param errorHandler The error handler
     * @return The 3D model if loading succeeded, else null
     */
    public static Layar3DModel loadModel(File objFile, ErrorHandler errorHandler) {
        // The model is filled in place; loadMaterials also writes model.materials into it during
        // the first pass.
        Layar3DModel model = new Layar3DModel();

        // Stays null unless an mtllib line is read and its file loads; any later usemtl line then
        // makes the whole load fail.
        Map<String, Integer> materials = null;

        // First iterate over the file for the first time and count the number of vertices, texture coordinates, normals, faces and materialusages
        int vCount = 0, tCount = 0, nCount = 0, fCount = 0, uCount = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
            String line = reader.readLine();

            while (line != null) {
                // Trimming lets indented lines match the keyword prefixes; the trailing space in
                // each prefix keeps "v " from matching "vt " or "vn ".
                line = line.trim();

                // The library path is taken relative to the OBJ file's directory, so "mtllib
                // scene.mtl" in models/a.obj reads models/scene.mtl. A second mtllib line loads
                // again and replaces both the map and model.materials.
                if (line.startsWith("mtllib ")) {
                    // Load the materials from the .mtl file
                    materials = loadMaterials(new File(objFile.getParent(), line.substring(7)), model, errorHandler);
                } 

                if (line.startsWith("v ")) {
                    vCount ++;
                } else if (line.startsWith("vt ")) {
                    tCount ++;
                } else if (line.startsWith("vn ")) {
                    nCount ++;
                } else if (line.startsWith("f ")) {
                    fCount ++;
                } else if (line.startsWith("usemtl ")) {
                    uCount ++;
                }

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            
        }

        // These arrays get exact sizes so the second pass can store by running index; faces are
        // collected in a list instead because one face line may yield several triangles.
        model.vertices = new Coord3D[vCount];
        model.textureCoords = new Coord2D[tCount];
        model.normals = new Coord3D[nCount];
        model.useMaterial = new UseMaterial[uCount];

        List<Face> loadedFaces = new ArrayList<Face>();
        List<UseMaterial> loadedMaterials = new ArrayList<UseMaterial>();

        // Now load the data into the model
        int vIndex = 0;
        int tIndex = 0;
        int nIndex = 0;

        // Counts triangles added so far, not face lines, so a usemtl switch points at the first
        // triangle that follows it.
        int fIndex = 0;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(objFile)));
            String line = reader.readLine();

            while (line != null) {
                line = line.trim();

                if (line.startsWith("v ")) {
                    // After each store vIndex equals the number of vertices read, which is also
                    // the 1-based index of the last one; the relative-index rule below depends on
                    // this.
                    model.vertices[vIndex ++] = parseCoord3D(line.substring(2));
                } else if (line.startsWith("vt ")) {
                    model.textureCoords[tIndex ++] = parseCoord2D(line.substring(3));
                } else if (line.startsWith("vn ")) {
                    model.normals[nIndex ++] = parseCoord3D(line.substring(3));
                } else if (line.startsWith("f ")) {
                    // A face with fewer than three corners comes back null and is skipped; a
                    // larger polygon comes back as several triangles that reuse the polygon's own
                    // index strings.
                    List<Face> parsedFaces = ObjTriangulateUtil.parseFaces(line.substring(2), model);
                    if (parsedFaces != null) {

                        for (Face face : parsedFaces) {
                            // Resolve negative (relative) indices
                            if (face.v != null) {
                                for (int i = 0; i < face.v.length; i ++) {
                                    if (face.v[i] < 0) {
                                        // A negative index counts back from the last element read
                                        // so far: with 4 vertices read, -1 becomes 4 + 1 - 1 = 4
                                        // and -4 becomes 1. Indices of 0 or above are left
                                        // unchanged.
                                        face.v[i] = vIndex + 1 + face.v[i];
                                    }
                                }
                            }
                            if (face.n != null) {
                                for (int i = 0; i < face.n.length; i ++) {
                                    if (face.n[i] < 0) {
                                        face.n[i] = nIndex + 1 + face.n[i];
                                    }
                                }
                            }
                            if (face.t != null) {
                                for (int i = 0; i < face.t.length; i ++) {
                                    if (face.t[i] < 0) {
                                        face.t[i] = tIndex + 1 + face.t[i];
                                    }
                                }
                            }

                            loadedFaces.add(face);

                            fIndex ++;
                        }
                    }
                } else if (line.startsWith("usemtl ")) {
                    // Without a material map no name can be resolved, so the whole model is
                    // rejected rather than returned without materials.
                    if (materials == null) {
                        errorHandler.handleError("Trying to use material without a loaded material file. Cannot load model");
                        reader.close();
                        return null;
                    } else {
                        // An unknown name is reported but loading goes on, and no switch is
                        // recorded, so the faces that follow stay under the previous material.
                        if (materials.get(line.substring(7)) != null) {
                            UseMaterial u = new UseMaterial();
                            // The switch applies from this triangle onward: after 6 triangles
                            // faceIndex is 6, and triangles 0 to 5 keep the earlier material.
                            u.faceIndex = fIndex;
                            u.material = materials.get(line.substring(7));
                            loadedMaterials.add(u);
                        } else {
                            errorHandler.handleError("Trying to use material '" + line.substring(7) + "'  which is not defined in the material file");
                        }
                    }
                }

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            // A read failure in the second pass discards the partly filled model.
            errorHandler.handleException(e);

            return null;
        }

        model.faces = loadedFaces.toArray(new Face[loadedFaces.size()]);
        // Replaces the array sized in the first pass with only the switches whose material name
        // was found.
        model.useMaterial = loadedMaterials.toArray(new UseMaterial[loadedMaterials.size()]);

        if (model.faces.length == 0) {
            errorHandler.handleError("Model does not contain any faces so there is no 3D model to display");
            return null;
        }

        // Runs only on a model that passed every check above, after all faces and materials are in
        // place.
        ModelEditor.rotate(model, ModelEditor.AXIS_X, ModelEditor.ROTATE_FORWARD);

        return model;
    }

    /**
     * Returns a map from each material name as written after newmtl to its index in
     * model.materials, or null if the file cannot be read. It reads the file twice: once to count
     * newmtl lines and size the array, once to fill the entries.
     */
    private static Map<String, Integer> loadMaterials(File mtlFile, Layar3DModel model, ErrorHandler errorHandler) {
        Map<String, Integer> materials = new HashMap<String, Integer>();

        int mCount = 0;

        // First load the materials file and check the number of materials
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mtlFile)));
            String line = reader.readLine();

            while (line != null) {
                if (line.trim().startsWith("newmtl ")) {
                    mCount ++;
                }

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            errorHandler.handleException(e);

            return null;
        }

        model.materials = new Material[mCount];

        // Starts at -1 so properties that appear before the first newmtl line can be recognized
        // and ignored.
        int mIndex = -1;

        File dir = mtlFile.getParentFile();

        // Records whether a d line has been seen for the current material, so d wins over Tr
        // whatever their order; it is reset at each newmtl.
        boolean opacityRead = false;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mtlFile)));
            String line = reader.readLine();

            while (line != null) {
                line = line.trim();

                if (line.startsWith("newmtl ")) {
                    mIndex ++;

                    model.materials[mIndex] = new Material();
                    model.materials[mIndex].name = line.substring(7);
                    // Names longer than 256 characters are cut to 256 (substring 7 to 263), but
                    // the map key below keeps the full name, so usemtl lines are matched against
                    // the full name.
                    if (model.materials[mIndex].name.length() > 256) {
                        model.materials[mIndex].name = line.substring(7, 263);
                    }
                    materials.put(line.substring(7), mIndex);
                    opacityRead = false;
                } else if (line.startsWith("Ka ")) {
                    // Properties before the first material definition are ignored
                    if (mIndex != -1) {
                        model.materials[mIndex].ambientColor = parseColor(line.substring(3));
                    }
                } else if (line.startsWith("Kd ")) {
                    if (mIndex != -1) {
                        model.materials[mIndex].diffuseColor = parseColor(line.substring(3));
                    }
                } else if (line.startsWith("Ks ")) {
                    if (mIndex != -1) {
                        model.materials[mIndex].specularColor = parseColor(line.substring(3));
                    }
                } else if (line.startsWith("Ns ")) {
                    if (mIndex != -1) {
                        model.materials[mIndex].specularExponent = Float.parseFloat(line.substring(3));
                    }
                } else if (mIndex == -1) {
                    // The properties below are ignored before the first material definition too
                } else if (line.startsWith("map_Kd ")) {
                    // The texture path is tried as given first, then relative to the MTL file's
                    // directory.
                    model.materials[mIndex].texture = loadTexture(dir, line.substring(7), errorHandler);
                } else if (line.startsWith("d ")) {
                    model.materials[mIndex].opacity = Float.parseFloat(line.substring(2));
                    opacityRead = true;
                } else if (line.startsWith("Tr ")) {
                    // Example: "d 0.8" followed by "Tr 0.3" leaves 0.8, and "Tr 0.3" followed by
                    // "d 0.8" also ends at 0.8.
                    if (!opacityRead)
                    model.materials[mIndex].opacity = Float.parseFloat(line.substring(3));
                } else if (line.startsWith("illum ")) {
                    int illum = Integer.parseInt(line.substring(6));

                    // Only illum 0 changes the shader, to no lighting; any other value keeps the
                    // material's default shader.
                    switch (illum) {
                    case 0:
                        model.materials[mIndex].shader = Layar3DModel.SHADER_NO_LIGHTING;
                        break;

                    default:
                        break;
                    }
                } else if (line.startsWith("#l3d_blend 0")) {
                    model.materials[mIndex].blend = false;
                }

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            errorHandler.handleException(e);

            return null;
        }

        return materials;
    }

    /**
     * A name that exists as given, absolute or relative to the working directory, is used as it
     * is; otherwise it is taken relative to dir. Example: "tex/wood.png" not found from the
     * working directory becomes dir/tex/wood.png.
     */
    private static Texture loadTexture(File dir, String filename, ErrorHandler errorHandler) {
        File file = new File(filename);

        if (!file.exists()) {
            file = new File(dir, filename);
        }

        return loadTexture(file, errorHandler);
    }

    private static Texture loadTexture(File file, ErrorHandler errorHandler) {
        return TextureLoader.loadTextureFromFile(file, errorHandler);
    }

    private static Color parseColor(String line) {
        Color color = new Color();

        // Runs of spaces collapse to one so "0.5   0.5  0.5" still splits into three numbers; any
        // tokens after the third are ignored.
        String[] split = line.trim().replaceAll(" +", " ").split(" ");

        color.r = Float.parseFloat(split[0]);
        color.g = Float.parseFloat(split[1]);
        color.b = Float.parseFloat(split[2]);

        return color;
    }

    private static Coord3D parseCoord3D(String line) {
        Coord3D coord3d = new Coord3D();

        // Same splitting as parseColor; a fourth value, such as a w component on a v line, is
        // ignored.
        String[] split = line.trim().replaceAll(" +", " ").split(" ");

        coord3d.x = Float.parseFloat(split[0]);
        coord3d.y = Float.parseFloat(split[1]);
        coord3d.z = Float.parseFloat(split[2]);

        return coord3d;
    }

    private static Coord2D parseCoord2D(String line) {
        Coord2D coord2d = new Coord2D();

        // Only u and v are read; a third texture component is ignored.
        String[] split = line.trim().replaceAll(" +", " ").split(" ");

        coord2d.u = Float.parseFloat(split[0]);
        coord2d.v = Float.parseFloat(split[1]);

        return coord2d;
    }

    /**
     * Writes the MTL file first, then the OBJ file. The OBJ refers to the MTL by file name only,
     * and loadModel resolves that name against the OBJ file's directory. Write failures propagate
     * as IOException.
     */
    public static void saveModel(File objFile, File mtlFile, Layar3DModel model) throws IOException {
        // Save material file
        BufferedWriter output = new BufferedWriter(new FileWriter(mtlFile));

        output.append("# Layar3DModelConverter " + MyConfig.VERSION + "\n");
        output.append("# Material count: " + model.materials.length + "\n");
        output.append("\n");

        for (Material material : model.materials) {
            output.append("newmtl " + material.name + "\n");

            // Each material is written with the properties loadMaterials reads back; Ni is always
            // written as the fixed value 1.000000.
            output.append("Ns " + material.specularExponent + "\n");

            output.append("Ka " + material.ambientColor.r + " " + material.ambientColor.g + " " + material.ambientColor.b + " " + "\n");
            output.append("Kd " + material.diffuseColor.r + " " + material.diffuseColor.g + " " + material.diffuseColor.b + " " + "\n");
            output.append("Ks " + material.specularColor.r + " " + material.specularColor.g + " " + material.specularColor.b + " " + "\n");

            output.append("Ni 1.000000\n");

            output.append("d " + material.opacity + "\n");

            // illum 0 maps back to the no-lighting shader on loading; every other shader is
            // written as 2.
            output.append("illum " + ((material.shader == Layar3DModel.SHADER_NO_LIGHTING) ? 0 : 2) + "\n");

            if (material.texture != null) {
                // Create a sub folder for the texture
                File dir = new File(mtlFile.getParentFile(), mtlFile.getName().replace(".mtl", ""));
                if (!dir.exists()) {
                    dir.mkdir();
                }

                InputStream is = new ByteArrayInputStream(material.texture.getTextureData());
                ImageInputStream iis = ImageIO.createImageInputStream(is);

                // The image format is detected from the texture bytes through ImageIO; if no
                // reader recognizes them, both the texture file and the map_Kd line are skipped.
                Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
                if (iter.hasNext()) {
                    ImageReader reader = iter.next();
                    reader.setInput(iis);
                    String formatName = reader.getFormatName();
                    reader.dispose();

                    // Save texture
                    String filename = material.name.replaceAll("/", "_").concat("." + formatName);
                    FileOutputStream image = new FileOutputStream(new File(dir, filename));
                    image.write(material.texture.getTextureData());
                    image.close();

                    output.append("map_Kd " + dir.getName() + "/" + filename + "\n");
                }
                iis.close();
            }

            // Only a disabled blend is marked, which matches the loader, since it reads only the
            // "0" form.
            if (!material.blend) {
                output.append("#l3d_blend 0\n");
            }

            output.append("\n");
        }

        output.close();

        // Save model file
        output = new BufferedWriter(new FileWriter(objFile));

        output.append("#Layar3DModelConverter " + MyConfig.VERSION + "\n");
        output.append("mtllib " + mtlFile.getName() + "\n");

        output.append("\n");
        // Save vertices
        for (Coord3D vertex : model.vertices) {
            // Components are written as x, z, -y, so a stored (1, 2, 3) becomes "v 1.0 3.0 -2.0";
            // normals get the same mapping.
            output.append("v " + vertex.x + " " + vertex.z + " " + -vertex.y + "\n");
        }

        output.append("\n");
        // Save texture coordinates
        if (model.textureCoords != null) {
            for (Coord2D texCoord : model.textureCoords) {
                output.append("vt " + texCoord.u + " " + texCoord.v + "\n");
            }
            output.append("\n");
        }

        // Save normals
        if (model.normals != null) {
            for (Coord3D normal : model.normals) {
                output.append("vn " + normal.x + " " + normal.z + " " + -normal.y + "\n");
            }
            output.append("\n");
        }

        // Save faces
        Material mat = null;
        int index = 0;
        if (model.useMaterial != null) {
            for (UseMaterial usemat : model.useMaterial) {
                if (mat != null) {
                    output.append("usemtl " + mat.name + "\n");
                }

                saveFaces(model, index, usemat.faceIndex, output);
                output.append("\n");

                index = usemat.faceIndex;
                mat = model.materials[usemat.material];
            }
        }

        // Writes the faces after the last switch, or all faces when there are no switches; in that
        // case mat stays null and no usemtl line appears.
        if (index < model.faces.length) {
            if (mat != null) {
                output.append("usemtl " + mat.name + "\n");
            }

            saveFaces(model, index, model.faces.length, output);
        }

        output.close();
    }

    /**
     * Writes faces from start inclusive to end exclusive, and only the first three corners of each
     * face.
     */
    private static void saveFaces(Layar3DModel model, int start, int end, Writer output) throws IOException {
        for (int i = start; i < end; i ++) {
            // Save faces
            // Output either 'v', 'v/t', 'v//n' or 'v/t/n'

            output.append("f ");

            Face face = model.faces[i];

            // Vertex 1
            output.append("" + face.v[0]);
            // A texture or normal index of 0 or less counts as absent. A corner with v = 3, t = 0
            // and n = 5 is written "3//5"; with t = 2 and n = 0 it is written "3/2".
            if ((face.t != null && face.t[0] > 0) || (face.n != null && face.n[0] > 0)) {
                output.append("/");
            }
            if (face.t != null && face.t[0] > 0) {
                output.append("" + face.t[0]);
            }
            if (face.n != null && face.n[0] > 0) {
                output.append("/");
            }
            if (face.n != null && face.n[0] > 0) {
                output.append("" + face.n[0]);
            }

            output.append(" ");

            // Vertex 2
            output.append("" + face.v[1]);
            if ((face.t != null && face.t[1] > 0) || (face.n != null && face.n[1] > 0)) {
                output.append("/");
            }
            if (face.t != null && face.t[1] > 0) {
                output.append("" + face.t[1]);
            }
            if (face.n != null && face.n[1] > 0) {
                output.append("/");
            }
            if (face.n != null && face.n[1] > 0) {
                output.append("" + face.n[1]);
            }

            output.append(" ");

            // Vertex 3
            output.append("" + face.v[2]);
            if ((face.t != null && face.t[2] > 0) || (face.n != null && face.n[2] > 0)) {
                output.append("/");
            }
            if (face.t != null && face.t[2] > 0) {
                output.append("" + face.t[2]);
            }
            if (face.n != null && face.n[2] > 0) {
                output.append("/");
            }
            if (face.n != null && face.n[2] > 0) {
                output.append("" + face.n[2]);
            }

            output.append("\n");
        }
    }
}
