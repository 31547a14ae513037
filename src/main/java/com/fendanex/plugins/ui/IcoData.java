package com.fendanex.plugins.ui;

import java.awt.image.BufferedImage;

class IcoData {
	BufferedImage image;
	int bits;
	int width;
	int height;

	public String toString() {
		String res = "bits:" + bits + " width:" + width + " height:" + height + "\n";
		return res;
	}
}
