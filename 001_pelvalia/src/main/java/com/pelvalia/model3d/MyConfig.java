/*
 * Build constants; VERSION appears in the converter's usage banner.
 */
package com.pelvalia.model3d;

public class MyConfig {
	public static final String VERSION = "3.0.3";
	
	public static final boolean ENABLE_EXPORT_OBJ = true;
}
