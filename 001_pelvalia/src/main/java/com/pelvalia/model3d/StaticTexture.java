/*
 * Wraps an already encoded image byte array as a non-animated Texture whose size is its byte
 * length.
 */
package com.pelvalia.model3d;

public class StaticTexture implements Texture {
	private byte[] textureData;
	
	public StaticTexture(byte[] textureData) {
		this.textureData = textureData;
	}
	
	@Override
	public int getType() {
		return TYPE_STATIC;
	}

	@Override
	public byte[] getTextureData() {
		return textureData;
	}

	@Override
	public int getSize() {
		return textureData.length;
	}
}
