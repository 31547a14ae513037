/*
 * Tests IcoImageParser on a two-image icon read from the test resources and on ICO directories
 * built by hand. It checks the image count, each entry's size and bit count, and decoding. It also
 * checks that an ImageReadException comes for an index past the last entry, for data that is not
 * an icon, and for a directory shorter than its declared entry count.
 */
package com.fendanex.plugins.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Dimension;
import java.io.InputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.junit.jupiter.api.Test;

class IcoImageParserTest {

    private final IcoImageParser parser = new IcoImageParser();

    @Test
    void readsEveryImageOfARealIconInDirectoryOrder() throws Exception {
        byte[] b;
        try (InputStream in = getClass().getResourceAsStream("/com/fendanex/plugins/ui/icons/dialog.ico")) {
            b = in.readAllBytes();
        }
        ByteSourceArray bs = new ByteSourceArray(b);
        assertEquals(2, parser.getImageCount(bs));
        assertEquals(new Dimension(32, 32), parser.getImageSize(bs, 0));
        assertEquals(new Dimension(16, 16), parser.getImageSize(bs, 1));
        assertEquals(32, parser.getImageBitCount(bs, 1));
        assertEquals(32, parser.getBufferedImage(bs, 0).getWidth());
        assertEquals(16, parser.getBufferedImage(bs, 1).getHeight());
        // The icon holds entries 0 and 1 only, so index 2 is out of range.
        assertThrows(ImageReadException.class, () -> parser.getImageSize(bs, 2));
    }

    @Test
    void directoryRules() throws Exception {
        // one entry whose width and height bytes are 0: 256 pixels
        byte[] b = new byte[6 + 16];
        // ICO header fields are little-endian shorts: bytes 2-3 hold the type (1 for an icon) and
        // bytes 4-5 the entry count. The 16-byte directory entry starts at offset 6, and its bit
        // count sits at entry offset 6.
        b[2] = 1;
        b[4] = 1;
        b[6 + 6] = 8;
        ByteSourceArray bs = new ByteSourceArray(b);
        assertEquals(new Dimension(256, 256), parser.getImageSize(bs, 0));
        assertEquals(8, parser.getImageBitCount(bs, 0));

        // not an icon, and a directory cut short
        assertThrows(ImageReadException.class, () -> parser.getImageCount(new ByteSourceArray("GIF89a".getBytes())));
        // The count becomes 2 while the buffer still holds a single 16-byte entry, so the second
        // entry would run past the end of the data.
        b[4] = 2;
        assertThrows(ImageReadException.class, () -> parser.getImageCount(new ByteSourceArray(b)));
    }
}
