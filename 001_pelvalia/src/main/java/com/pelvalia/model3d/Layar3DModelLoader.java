/*
 * Reads and writes Layar3D binary models: a 31-byte little-endian header with the "L3D" magic, a
 * format version and six element counts, followed by blocks for materials, vertices, texture
 * coordinates, normals, faces and material assignments, always in that order. save picks a version
 * (by default the lowest that getMinimumVersion allows) and encodes each block to match it, and
 * loadModel decodes the same blocks using the header counts. readBuffer pulls exact byte counts
 * from the stream. Versions below VERSION_6 store real numbers as 16.16 fixed point through toInt
 * and toFloat. From VERSION_ANIMATED a texture type tag precedes the texture data. Failures go to
 * an optional ErrorHandler.
 */
package com.pelvalia.model3d;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class Layar3DModelLoader
{
    /**
     * Used for every buffer in both save and load, so files written here read back with the same
     * byte order.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    
    /**
     * The version constants are ordered 1 < 2 < 3, and the layout checks compare against them with
     * >=, so each higher version keeps the features of the lower ones.
     */
    public static final int VERSION = 1;
    
    public static final int VERSION_ANIMATED = 2;
    
    public static final int VERSION_6 = 3;

    // 16.16 fixed point scale used by versions before VERSION_6
    private static final float ONE = 65536.0F;

    // Number of bytes requested from the channel per read while loading
    private static final int READ_CHUNK = 8192;

    /**
     * Scans the materials twice, and the VERSION_6 test runs over all of them first, so it takes
     * precedence. A model with one animated texture and one material of opacity 0.5 gives
     * VERSION_6, not VERSION_ANIMATED. A material with blend false also forces VERSION_6, because
     * older layouts have no blend field. A null material array gives VERSION.
     */
    public static int getMinimumVersion(Layar3DModel model)
    {
        if (model.materials == null)
            return VERSION;
        for (int i = 0; i < model.materials.length; i++)
        {
            if (model.materials[i].opacity < 1 || !model.materials[i].blend || model.materials[i].shader > 0)
                return VERSION_6;
        }
        for (int i = 0; i < model.materials.length; i++)
        {
            if (model.materials[i].texture != null && model.materials[i].texture.getType() == Texture.TYPE_ANIMATED)
                return VERSION_ANIMATED;
        }
        return VERSION;
    }

    /**
     * Adds up the byte count from the header size and the lengths of the model's arrays, charging
     * each block the same per-element sizes that save uses. Null arrays add nothing.
     */
    public static int fileSize(Layar3DModel model)
    {
        int size = 0;

        // Header
        size += 31;

        // Materials
        if (model.materials != null)
        {
            for (int i = 0; i < model.materials.length; i++)
            {
                int textureSize = 0;
                if (model.materials[i].texture != null)
                    textureSize = model.materials[i].texture.getSize();
                // 44 bytes per material covers ten colour and exponent values and one texture-size
                // int, 4 bytes each, plus the texture's own getSize.
                size += 44 + textureSize;
            }
        }

        // Vertices
        if (model.vertices != null)
            size += model.vertices.length*3*4;

        // Texture coords
        if (model.textureCoords != null)
            size += model.textureCoords.length*2*4;

        // Normals
        if (model.normals != null)
            size += model.normals.length*3*4;

        // Faces
        if (model.faces != null)
        {
            // Each face corner stores one vertex index, plus one more for normals and one for
            // texture coordinates when those arrays are non-empty. Example: 10 faces with both
            // gives 10*3*3*4 = 360 bytes.
            int coordCount = 1;
            if (model.normals != null && model.normals.length > 0)
                coordCount++;
            if (model.textureCoords != null && model.textureCoords.length > 0)
                coordCount++;
            size += model.faces.length*coordCount*3*4;
        }

        // Use material
        if (model.useMaterial != null)
        {
            size += model.useMaterial.length*2*4;
        }
        return size;
    }
    /**
     * Without a handler, an IOException is only printed to standard error.
     */
    public static void save(OutputStream out, Layar3DModel model)
    {
        save(out, model, null, getMinimumVersion(model));
    }

    public static void save(OutputStream out, Layar3DModel model, ErrorHandler handler)
    {
        save(out, model, handler, getMinimumVersion(model));
    }

    /**
     * Encodes each block according to version, which may be passed higher than the minimum. Only
     * versions up to VERSION_6 are accepted back by loadModel. No value is returned, so a caller
     * learns of an I/O failure only through handler.
     */
    public static void save(OutputStream out, Layar3DModel model, ErrorHandler handler, int version)
    {
        try
        {
            WritableByteChannel channel = Channels.newChannel(out);

            // Write header
            {
                // A null array is written as count 0, so loadModel skips that block entirely.
                ByteBuffer header = ByteBuffer.allocate(31);
                header.order(BYTE_ORDER);
                header.put((byte)'L');
                header.put((byte)'3');
                header.put((byte)'D');
                header.putInt(version);
                header.putInt(model.materials == null ? 0 : model.materials.length);
                header.putInt(model.vertices == null ? 0 : model.vertices.length);
                header.putInt(model.textureCoords == null ? 0 : model.textureCoords.length);
                header.putInt(model.normals == null ? 0 : model.normals.length);
                header.putInt(model.faces == null ? 0 : model.faces.length);
                header.putInt(model.useMaterial == null ? 0 : model.useMaterial.length);
                // After the puts the position sits at the limit. Without the rewind the channel
                // would write zero bytes.
                header.rewind();
                channel.write(header);
            }

            // Materials
            if (model.materials != null)
            {
                for (int i = 0; i < model.materials.length; i++)
                {
                    Layar3DModel.Material m = model.materials[i];
                    
                    // Calculate texture size
                    int textureSize = 0;
                    if (m.texture != null)
                        textureSize = m.texture.getSize();

                    // Calculate extra data size
                    int animatedSize = 0;
                    // In the animated layout, a static texture's size needs its own 4 bytes,
                    // because the int slot in the 44-byte base now holds the type tag.
                    if (version >= VERSION_ANIMATED)
                    {
                        if (m.texture != null && m.texture.getType() == Texture.TYPE_STATIC)
                            animatedSize = 4;
                    }

                    // The name is stored as at most 255 bytes after a one-byte length
                    byte[] name = m.name.getBytes();
                    // The bytes come from the platform default charset. A longer name is cut at
                    // 255 bytes so its length fits in one byte.
                    int nameLength = Math.min(name.length, 255);
                    // VERSION_6 adds the length byte, the name bytes, and 16 bytes for opacity,
                    // shader, blend and blendFunc.
                    if (version >= VERSION_6)
                        animatedSize += 1 + nameLength + 16;
                    
                    // Example: a VERSION_6 material named "wood" with a 1000-byte static texture
                    // allocates 44 + 1000 + 4 + (1 + 4 + 16) = 1069 bytes.
                    ByteBuffer material = ByteBuffer.allocate(44 + textureSize + animatedSize);
                    material.order(BYTE_ORDER);
                    if (version >= VERSION_6)
                    {
                        // Lengths 128 to 255 become negative as a byte, but loadModel masks the
                        // byte with 0xFF to restore them.
                        material.put((byte)nameLength);
                        material.put(name, 0, nameLength);
                        material.putFloat(m.ambientColor.r);
                        material.putFloat(m.ambientColor.g);
                        material.putFloat(m.ambientColor.b);
                        material.putFloat(m.diffuseColor.r);
                        material.putFloat(m.diffuseColor.g);
                        material.putFloat(m.diffuseColor.b);
                        material.putFloat(m.specularColor.r);
                        material.putFloat(m.specularColor.g);
                        material.putFloat(m.specularColor.b);
                        material.putFloat(m.specularExponent);
                        material.putFloat(m.opacity);
                        material.putInt(m.shader);
                        material.putInt(m.blend ? 1 : 0);
                        material.putInt(m.blendFunc);
                    }
                    else
                    {
                        // Before VERSION_6, each value is scaled by 65536 into an int; for example
                        // 0.5 is stored as 32768.
                        material.putInt(toInt(m.ambientColor.r));
                        material.putInt(toInt(m.ambientColor.g));
                        material.putInt(toInt(m.ambientColor.b));
                        material.putInt(toInt(m.diffuseColor.r));
                        material.putInt(toInt(m.diffuseColor.g));
                        material.putInt(toInt(m.diffuseColor.b));
                        material.putInt(toInt(m.specularColor.r));
                        material.putInt(toInt(m.specularColor.g));
                        material.putInt(toInt(m.specularColor.b));
                        material.putInt(toInt(m.specularExponent));
                    }

                    // The type tag takes the int slot that older versions use for the texture
                    // size, so the base block keeps the same length in both layouts.
                    if (version >= VERSION_ANIMATED)
                    {
                        int type = Texture.TYPE_NONE;
                        if (m.texture != null)
                            type = m.texture.getType();
                        material.putInt(type);
                        switch (type)
                        {
                        case Texture.TYPE_STATIC:
                            // Static layout: the size int, then exactly that many texture bytes.
                            material.putInt(textureSize);
                            material.put(m.texture.getTextureData());
                            break;
                        case Texture.TYPE_ANIMATED:
                            // Animated layout: loop count, frame count, then for each frame its
                            // delay, byte length and bytes. The buffer was sized from getSize,
                            // which must cover all of these or put throws BufferOverflowException.
                            AnimatedTexture at = (AnimatedTexture)m.texture;
                            material.putInt(at.getLoopCount());
                            material.putInt(at.getFrameCount());
                            for (int f = 0; f < at.getFrameCount(); f++)
                            {
                                material.putInt(at.getFrameDelay(f));
                                material.putInt(at.getFrameData(f).length);
                                material.put(at.getFrameData(f));
                            }
                            break;
                        // TYPE_NONE and any other tag write only the tag, with no payload.
                        default:
                            break;
                        }
                    }
                    else
                    {
                        // Before VERSION_ANIMATED, the slot holds the texture size directly, and 0
                        // marks a material without a texture.
                        material.putInt(m.texture != null ? m.texture.getSize() : 0);
                        if (textureSize > 0)
                            material.put(m.texture.getTextureData());
                    }
                    material.rewind();
                    channel.write(material);
                }
            }
            
            if (model.vertices != null)
            {
                // 12 bytes per vertex: three 4-byte values, either floats or 16.16 fixed point
                // depending on version.
                ByteBuffer vertices = ByteBuffer.allocate(model.vertices.length*3*4);
                vertices.order(BYTE_ORDER);
                for (int i = 0; i < model.vertices.length; i++)
                {
                    Layar3DModel.Coord3D c = model.vertices[i];
                    if (version >= VERSION_6)
                    {
                        vertices.putFloat(c.x);
                        vertices.putFloat(c.y);
                        vertices.putFloat(c.z);
                    }
                    else
                    {
                        vertices.putInt(toInt(c.x));
                        vertices.putInt(toInt(c.y));
                        vertices.putInt(toInt(c.z));
                    }
                }
                vertices.rewind();
                channel.write(vertices);
            }
            
            if (model.textureCoords != null)
            {
                // 8 bytes per texture coordinate: u and v.
                ByteBuffer textureCoords = ByteBuffer.allocate(model.textureCoords.length*2*4);
                textureCoords.order(BYTE_ORDER);
                for (int i = 0; i < model.textureCoords.length; i++)
                {
                    Layar3DModel.Coord2D c = model.textureCoords[i];
                    if (version >= VERSION_6)
                    {
                        textureCoords.putFloat(c.u);
                        textureCoords.putFloat(c.v);
                    }
                    else
                    {
                        textureCoords.putInt(toInt(c.u));
                        textureCoords.putInt(toInt(c.v));
                    }
                }
                textureCoords.rewind();
                channel.write(textureCoords);
            }
            
            if (model.normals != null)
            {
                ByteBuffer normals = ByteBuffer.allocate(model.normals.length*3*4);
                normals.order(BYTE_ORDER);
                for (int i = 0; i < model.normals.length; i++)
                {
                    Layar3DModel.Coord3D c = model.normals[i];
                    if (version >= VERSION_6)
                    {
                        normals.putFloat(c.x);
                        normals.putFloat(c.y);
                        normals.putFloat(c.z);
                    }
                    else
                    {
                        normals.putInt(toInt(c.x));
                        normals.putInt(toInt(c.y));
                        normals.putInt(toInt(c.z));
                    }
                }
                normals.rewind();
                channel.write(normals);
            }
            
            if (model.faces != null)
            {
                // Whether faces carry normal and texture indices depends on the arrays being
                // non-empty. loadModel recomputes this from the header counts, so with a non-empty
                // normals array every face must have its n indices filled.
                int coordCount = 1;
                boolean withNormals = false, withTexCoords = false;
                if (model.normals != null && model.normals.length > 0)
                {
                    withNormals = true;
                    coordCount++;
                }
                if (model.textureCoords != null && model.textureCoords.length > 0)
                {
                    withTexCoords = true;
                    coordCount++;
                }
                ByteBuffer faces = ByteBuffer.allocate(model.faces.length*coordCount*3*4);
                faces.order(BYTE_ORDER);
                for (int i = 0; i < model.faces.length; i++)
                {
                    Layar3DModel.Face f = model.faces[i];
                    for (int j = 0; j < 3; j++)
                    {
                        // Per corner the order is vertex, texture, normal index, which loadModel
                        // reads back in the same order.
                        faces.putInt(f.v[j]);
                        if (withTexCoords)
                            faces.putInt(f.t[j]);
                        if (withNormals)
                            faces.putInt(f.n[j]);
                    }
                }
                faces.rewind();
                channel.write(faces);
            }
            
            if (model.useMaterial != null)
            {
                // 8 bytes per entry: a face index followed by a material index.
                ByteBuffer useMaterial = ByteBuffer.allocate(model.useMaterial.length*2*4);
                useMaterial.order(BYTE_ORDER);
                for (int i = 0; i < model.useMaterial.length; i++)
                {
                    Layar3DModel.UseMaterial u = model.useMaterial[i];
                    useMaterial.putInt(u.faceIndex);
                    useMaterial.putInt(u.material);
                }
                useMaterial.rewind();
                channel.write(useMaterial);
            }
            
            // Closing a channel made by Channels.newChannel also closes out, so the stream cannot
            // be written to afterwards.
            channel.close();
        }
        catch (IOException ex)
        {
            if (handler != null)
            {
                handler.handleException(ex);
            }
            else
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Without a handler, every failure just yields null with no message.
     */
    public static Layar3DModel loadModel(InputStream in)
    {
        return loadModel(in, null);
    }
    
    /**
     * Returns a new model, or null when the magic is wrong, the version is above VERSION_6, or an
     * IOException occurs. An IOException includes an EOFException from readBuffer on a truncated
     * stream. Arrays whose header count is zero or negative stay unset on the model.
     */
    public static Layar3DModel loadModel(InputStream in, ErrorHandler handler)
    {
        Layar3DModel model = new Layar3DModel();
        
        try
        {
            ReadableByteChannel channel = Channels.newChannel(in);
            
            // Read header
            char id1, id2, id3;
            int version, mCount, vCount, tCount, nCount, fCount, uCount;
            {
                ByteBuffer header = ByteBuffer.allocate(31);
                header.order(BYTE_ORDER);
                // A stream may deliver the header in several reads
                while (header.hasRemaining() && channel.read(header) >= 0)
                    ;
                // If the stream ended early, the unread header bytes stay zero, so a stream
                // shorter than the magic fails the check below.
                header.rewind();
                
                id1 = (char)header.get();
                id2 = (char)header.get();
                id3 = (char)header.get();
                version = header.getInt();
                mCount = header.getInt();
                vCount = header.getInt();
                tCount = header.getInt();
                nCount = header.getInt();
                fCount = header.getInt();
                uCount = header.getInt();
            }
            
            if (id1 != 'L' || id2 != '3' || id3 != 'D')
            {
                if (handler != null)
                {
                    handler.handleError("File does not contain a valid Layar3D model."); //$NON-NLS-1$
                }
                return null;
            }

            // Only versions above VERSION_6 are rejected. Zero or negative versions fall through
            // and are parsed with the pre-animated layout.
            if (version > VERSION_6)
            {
                if (handler != null)
                {
                    handler.handleError("Layar3D version " + version + " is not supported."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return null;
            }
            
            // Negative counts are treated like zero, here and for every block below.
            if (mCount > 0)
            {
                List<Layar3DModel.Material> materials = new ArrayList<Layar3DModel.Material>();
                for (int i = 0; i < mCount; i++)
                {
                    // 44 bytes of fixed fields and the trailing type or size int, or 60 in
                    // VERSION_6 with its 16 extra bytes. The name is read separately before this
                    // block.
                    int materialSize = 44;
                    if (version >= VERSION_6)
                        materialSize += 16;
                    Layar3DModel.Material m = new Layar3DModel.Material();
                    // Versions without stored names get numbered names starting at "material1".
                    m.name = "material" + (i+1); //$NON-NLS-1$
                    if (version >= VERSION_6)
                    {
                        {
                            ByteBuffer nlen = readBuffer(channel, 1);
                            // The mask turns the signed byte into a length of 0 to 255, matching
                            // how save writes it.
                            int len = nlen.get() & 0xFF;
                            nlen = readBuffer(channel, len);
                            byte[] data = new byte[len];
                            nlen.get(data);
                            // Decoded with the platform default charset, the same one save encodes
                            // with.
                            m.name = new String(data);
                        }
                    }
                    ByteBuffer material = readBuffer(channel, materialSize);
                    m.ambientColor = new Layar3DModel.Color();
                    m.diffuseColor = new Layar3DModel.Color();
                    m.specularColor = new Layar3DModel.Color();
                    if (version >= VERSION_6)
                    {
                        m.ambientColor.r = material.getFloat();
                        m.ambientColor.g = material.getFloat();
                        m.ambientColor.b = material.getFloat();
                        m.diffuseColor.r = material.getFloat();
                        m.diffuseColor.g = material.getFloat();
                        m.diffuseColor.b = material.getFloat();
                        m.specularColor.r = material.getFloat();
                        m.specularColor.g = material.getFloat();
                        m.specularColor.b = material.getFloat();
                        m.specularExponent = material.getFloat();
                        m.opacity = material.getFloat();
                        m.shader = material.getInt();
                        m.blend = material.getInt() == 1;
                        m.blendFunc = material.getInt();
                    }
                    else
                    {
                        m.ambientColor.r = toFloat(material.getInt());
                        m.ambientColor.g = toFloat(material.getInt());
                        m.ambientColor.b = toFloat(material.getInt());
                        m.diffuseColor.r = toFloat(material.getInt());
                        m.diffuseColor.g = toFloat(material.getInt());
                        m.diffuseColor.b = toFloat(material.getInt());
                        m.specularColor.r = toFloat(material.getInt());
                        m.specularColor.g = toFloat(material.getInt());
                        m.specularColor.b = toFloat(material.getInt());
                        m.specularExponent = toFloat(material.getInt());
                    }
                    
                    if (version >= VERSION_ANIMATED)
                    {
                        // The type tag is the last int of the material block. Any texture payload
                        // follows in the stream and is read in separate chunks.
                        int type = material.getInt();
                        switch (type)
                        {
                        case Texture.TYPE_STATIC:
                            {
                                ByteBuffer textureSize = readBuffer(channel, 4);
                                int size = textureSize.getInt();
                                ByteBuffer texture = readBuffer(channel, size);
                                // readBuffer wraps an array of exactly the requested size, so
                                // array() holds just the texture bytes.
                                m.texture = new StaticTexture(texture.array());
                            }
                            break;
                            
                        case Texture.TYPE_ANIMATED:
                            {
                                // Loop count and frame count, then for each frame an 8-byte delay
                                // and length pair followed by the frame bytes.
                                ByteBuffer animatedInfo = readBuffer(channel, 8);
                                int loopCount = animatedInfo.getInt();
                                int frameCount = animatedInfo.getInt();
                                List<byte[]> frames = new ArrayList<byte[]>();
                                List<Integer> delays = new ArrayList<Integer>();
                                for (int f = 0; f < frameCount; f++)
                                {
                                    ByteBuffer frameData = readBuffer(channel, 8);
                                    int delay = frameData.getInt();
                                    int size = frameData.getInt();
                                    ByteBuffer frame = readBuffer(channel, size);
                                    frames.add(frame.array());
                                    delays.add(delay);
                                }
                                // Frames are gathered first so the texture can be created with its
                                // final frame count.
                                AnimatedTexture at = new AnimatedTexture(frameCount);
                                at.setLoopCount(loopCount);
                                for (int f = 0; f < frameCount; f++)
                                    at.setFrame(f, frames.get(f), delays.get(f));
                                m.texture = at;
                            }
                            break;

                        // TYPE_NONE or any unrecognised tag leaves the texture null and reads
                        // nothing more for this material.
                        default:
                            break;
                        }
                    }
                    else
                    {
                        // A size of zero or below means the material has no texture, and nothing
                        // more is read.
                        int textureSize = material.getInt();
                        if (textureSize > 0)
                        {
                            ByteBuffer texture = readBuffer(channel, textureSize);
                            m.texture = new StaticTexture(texture.array());
                        }
                    }
                    materials.add(m);
                }
                model.materials = materials.toArray(new Layar3DModel.Material[materials.size()]);
            }
            
            if (vCount > 0)
            {
                // The multiplication is done in long so a huge count cannot wrap before readBuffer
                // checks it. For example, 200,000,000 vertices need 2.4e9 bytes, which is over
                // Integer.MAX_VALUE, so readBuffer throws an IOException.
                ByteBuffer vertices = readBuffer(channel, (long)vCount*3*4);
                model.vertices = new Layar3DModel.Coord3D[vCount];
                for (int i = 0; i < vCount; i++)
                {
                    Layar3DModel.Coord3D c = new Layar3DModel.Coord3D();
                    if (version >= VERSION_6)
                    {
                        c.x = vertices.getFloat();
                        c.y = vertices.getFloat();
                        c.z = vertices.getFloat();
                    }
                    else
                    {
                        c.x = toFloat(vertices.getInt());
                        c.y = toFloat(vertices.getInt());
                        c.z = toFloat(vertices.getInt());
                    }
                    model.vertices[i] = c;
                }
            }
            
            if (tCount > 0)
            {
                ByteBuffer texCoords = readBuffer(channel, (long)tCount*2*4);
                model.textureCoords = new Layar3DModel.Coord2D[tCount];
                for (int i = 0; i < tCount; i++)
                {
                    Layar3DModel.Coord2D c = new Layar3DModel.Coord2D();
                    if (version >= VERSION_6)
                    {
                        c.u = texCoords.getFloat();
                        c.v = texCoords.getFloat();
                    }
                    else
                    {
                        c.u = toFloat(texCoords.getInt());
                        c.v = toFloat(texCoords.getInt());
                    }
                    model.textureCoords[i] = c;
                }
            }
            
            if (nCount > 0)
            {
                ByteBuffer normals = readBuffer(channel, (long)nCount*3*4);
                model.normals = new Layar3DModel.Coord3D[nCount];
                for (int i = 0; i < nCount; i++)
                {
                    Layar3DModel.Coord3D c = new Layar3DModel.Coord3D();
                    if (version >= VERSION_6)
                    {
                        c.x = normals.getFloat();
                        c.y = normals.getFloat();
                        c.z = normals.getFloat();
                    }
                    else
                    {
                        c.x = toFloat(normals.getInt());
                        c.y = toFloat(normals.getInt());
                        c.z = toFloat(normals.getInt());
                    }
                    model.normals[i] = c;
                }
            }
            
            if (fCount > 0)
            {
                // Recomputed from the header counts exactly as save derives it from the arrays, so
                // both sides agree on the face record size.
                int coordCount = 1;
                boolean withNormals = false, withTexCoords = false;
                if (nCount > 0)
                {
                    withNormals = true;
                    coordCount++;
                }
                if (tCount > 0)
                {
                    withTexCoords = true;
                    coordCount++;
                }
                ByteBuffer faces = readBuffer(channel, (long)fCount*coordCount*3*4);
                model.faces = new Layar3DModel.Face[fCount];
                for (int i = 0; i < fCount; i++)
                {
                    Layar3DModel.Face f = new Layar3DModel.Face();
                    for (int j = 0; j < 3; j++)
                    {
                        // Same per-corner order as save: vertex, then texture, then normal index.
                        f.v[j] = faces.getInt();
                        if (withTexCoords)
                            f.t[j] = faces.getInt();
                        if (withNormals)
                            f.n[j] = faces.getInt();
                    }
                    model.faces[i] = f;
                }
            }
            
            if (uCount > 0)
            {
                ByteBuffer useMaterial = readBuffer(channel, (long)uCount*2*4);
                model.useMaterial = new Layar3DModel.UseMaterial[uCount];
                for (int i = 0; i < uCount; i++)
                {
                    Layar3DModel.UseMaterial u = new Layar3DModel.UseMaterial();
                    u.faceIndex = useMaterial.getInt();
                    u.material = useMaterial.getInt();
                    model.useMaterial[i] = u;
                }
            }

            // Also closes in, since the channel wraps the stream.
            channel.close();
        }
        catch (IOException ex)
        {
            // The partly filled model is dropped. The caller only gets null, plus the exception if
            // a handler is present.
            if (handler != null)
            {
                handler.handleException(ex);
            }
            return null;
        }
        
        return model;
    }

    /**
     * Converts to 16.16 fixed point; for example 1.5 becomes 98304. The cast truncates toward zero
     * and clamps to the int range, so magnitudes of 32768 or more saturate.
     */
    private static final int toInt(float f)
    {
        return (int)(f * ONE);
    }
    
    /**
     * Inverse of toInt; for example -32768 becomes -0.5.
     */
    private static final float toFloat(int i)
    {
        return i / ONE;
    }

    /**
     * Reads exactly size bytes or throws, and rejects negative sizes and sizes that do not fit an
     * array. Example: 12000 bytes arrive as a read of up to 8192 bytes, then further reads for the
     * remaining 3808. A size of 0 returns an empty buffer without reading.
     */
    private static ByteBuffer readBuffer(ReadableByteChannel channel, long size) throws IOException
    {
        if (size < 0 || size > Integer.MAX_VALUE)
            throw new IOException("Invalid block size: " + size); //$NON-NLS-1$
        // Buffers start no larger than the block or READ_CHUNK, so small blocks do not allocate 8
        // KB.
        ByteArrayOutputStream data = new ByteArrayOutputStream((int)Math.min(size, READ_CHUNK));
        ByteBuffer chunk = ByteBuffer.allocate((int)Math.min(size, READ_CHUNK));
        long remaining = size;
        while (remaining > 0)
        {
            chunk.clear();
            // Capping the limit at the bytes still needed stops a read from consuming the start of
            // the next block.
            chunk.limit((int)Math.min(remaining, chunk.capacity()));
            int n = channel.read(chunk);
            // The stream ended before the block was complete, so the EOFException makes loadModel
            // return null.
            if (n < 0)
                throw new EOFException();
            data.write(chunk.array(), 0, n);
            remaining -= n;
        }
        // The result starts at position 0 in little-endian order and is backed by an array of
        // exactly size bytes.
        ByteBuffer buffer = ByteBuffer.wrap(data.toByteArray());
        buffer.order(BYTE_ORDER);
        return buffer;
    }
}
