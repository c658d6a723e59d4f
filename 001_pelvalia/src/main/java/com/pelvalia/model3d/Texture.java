/*
 * Common view of a texture's kind, its encoded bytes and their byte count.
 */
package com.pelvalia.model3d;

public interface Texture {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_STATIC = 1;
	public static final int TYPE_ANIMATED = 2;
	
	public int getType();
	
	public byte[] getTextureData();
	
	public int getSize();
}
