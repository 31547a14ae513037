package com.fendanex.plugins.ui;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSource;

/**
 * Reads the images of a Windows .ico file one by one, in the order of the file's directory.
 * The directory (a 6-byte header, then 16 bytes per image) gives the sizes and bit counts;
 * commons-imaging decodes the images (bitmaps or PNG).
 */
public class IcoImageParser {

	private static final int HEADER_SIZE = 6;
	private static final int ENTRY_SIZE = 16;

	public int getImageCount(ByteSource bs) throws ImageReadException, IOException {
		byte[] b = bs.getAll();
		// The first two little-endian words must be 0 (reserved) and 1 (icon type).
		if (b.length < HEADER_SIZE || u16(b, 0) != 0 || u16(b, 2) != 1) {
			throw new ImageReadException("Not a Windows icon file");
		}
		int count = u16(b, 4);
		// E.g. 3 images need 6 + 3 * 16 = 54 bytes.
		if (b.length < HEADER_SIZE + count * ENTRY_SIZE) {
			throw new ImageReadException("Icon directory is cut short: " + count + " images expected");
		}
		return count;
	}

	/** Width and height from the directory, where 0 stands for 256. */
	public Dimension getImageSize(ByteSource bs, int index) throws ImageReadException, IOException {
		int e = entry(bs, index);
		byte[] b = bs.getAll();
		// Bytes are read unsigned, so sizes up to 255 are kept.
		int w = b[e] & 0xFF;
		int h = b[e + 1] & 0xFF;
		return new Dimension(w == 0 ? 256 : w, h == 0 ? 256 : h);
	}

	public int getImageBitCount(ByteSource bs, int index) throws ImageReadException, IOException {
		// The bit count is the little-endian word at offset 6 of the entry.
		return u16(bs.getAll(), entry(bs, index) + 6);
	}

	public BufferedImage getBufferedImage(ByteSource bs, int index) throws ImageReadException, IOException {
		// Validates the index first, so a bad index is reported against the directory count.
		entry(bs, index);
		// Every call decodes all images of the file.
		List<BufferedImage> images = new org.apache.commons.imaging.formats.ico.IcoImageParser().getAllBufferedImages(bs);
		// The decoder may return fewer images than the directory lists.
		if (index >= images.size()) {
			throw new ImageReadException("Icon image " + index + " could not be read");
		}
		return images.get(index);
	}

	// offset of the directory entry of image index
	private int entry(ByteSource bs, int index) throws ImageReadException, IOException {
		int count = getImageCount(bs);
		if (index < 0 || index >= count) {
			throw new ImageReadException("No icon image " + index + ": the file holds " + count);
		}
		return HEADER_SIZE + index * ENTRY_SIZE;
	}

	private static int u16(byte[] b, int off) {
		// Little-endian, e.g. bytes 0x10, 0x01 give 0x0110 = 272.
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}
}
