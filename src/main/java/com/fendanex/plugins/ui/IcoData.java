/*
 * Holds one decoded icon image with its bit depth and pixel size.
 */
package com.fendanex.plugins.ui;

import java.awt.image.BufferedImage;

class IcoData {
	BufferedImage image;
	int bits;
	int width;
	int height;

	public String toString() {
		return "bits:" + bits + " width:" + width + " height:" + height + "\n";
	}
}
