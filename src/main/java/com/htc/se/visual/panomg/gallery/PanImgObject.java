package com.htc.se.visual.panomg.gallery;

/**
 * Entry of the shared image list; holds only the image file path.
 */
public class PanImgObject {
	public PanImgObject() {
	}

	public String mFilePath; /* Path of image */
}
