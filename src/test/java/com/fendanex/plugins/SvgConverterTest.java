/*
 * Converts SVG graphs registered with the host into PNG or JPEG files through javacall, then reads
 * the images back and samples pixels. Before each test, fresh SVG files go into a temporary
 * directory. The blue one is registered under the name sales and the red one as the current graph,
 * so the output colour shows which graph was converted. The error cases check the return code and
 * that an existing or absent output file is left as it was.
 */
package com.fendanex.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvgConverterTest {

    // a 400 by 300 drawing: white, with a bar of the given colour from (240,60) to (320,270)
    private static String chart(String colour) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"300\">"
                + "<rect width=\"400\" height=\"300\" fill=\"#ffffff\"/>"
                + "<rect x=\"240\" y=\"60\" width=\"80\" height=\"210\" fill=\"" + colour + "\"/></svg>";
    }

    @TempDir
    Path dir;

    @BeforeEach
    void useChart() throws Exception {
        Files.writeString(dir.resolve("red.svg"), chart("#c00000"));
        Files.writeString(dir.resolve("blue.svg"), chart("#0000c0"));
        // The red graph is registered last, so it is the current graph when no name is given.
        Host.run("graph use \"" + dir.resolve("blue.svg") + "\", name(sales)",
                "graph use \"" + dir.resolve("red.svg") + "\"");
    }

    private String svg2Bitmap(String args) {
        return Host.run("javacall com.fendanex.plugins.SvgConverter svg2Bitmap, args(" + args + ")");
    }

    /**
     * Each channel may differ by less than 24, so scaling and JPEG compression do not fail the
     * check.
     */
    private static void assertColor(Color want, int rgb) {
        Color got = new Color(rgb);
        assertTrue(Math.abs(want.getRed() - got.getRed()) < 24 && Math.abs(want.getGreen() - got.getGreen()) < 24
                && Math.abs(want.getBlue() - got.getBlue()) < 24, "colour " + got);
    }

    @Test
    void writesPngOfTheCurrentGraphAndJpegOfANamedOneOverAnOldFile() throws Exception {
        File png = dir.resolve("out.png").toFile();
        File jpg = dir.resolve("out.jpg").toFile();
        // An empty graph name selects the current graph, and the 800 and 600 come back below as
        // the image size.
        String out = svg2Bitmap("\"" + png + "\" \"\" 1 0 800 600 90 \"\" \"\" \"\" \"\" \"\"");
        assertEquals(0, Host.rc, out);
        BufferedImage img = ImageIO.read(png);
        assertEquals(800, img.getWidth());
        assertEquals(600, img.getHeight());
        // At double scale the bar spans x 480–640 and y 120–540, so (560,300) lies in the bar and
        // (20,20) in the white background.
        assertColor(new Color(0xc00000), img.getRGB(560, 300));
        assertEquals(0xffffffff, img.getRGB(20, 20));
        assertTrue(out.contains("written in PNG format"), out);

        // Fills out.jpg with non-image text first, so reading a valid image back shows that the
        // conversion replaced it.
        Files.writeString(jpg.toPath(), "old");
        out = svg2Bitmap("\"" + jpg + "\" sales 2 1 200 150 80 \"\" \"\" \"\" \"\" \"\"");
        assertEquals(0, Host.rc, out);
        img = ImageIO.read(jpg);
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());
        // At half scale the bar spans x 120–160 and y 30–135, so (140,75) is inside it and (20,75)
        // is white.
        assertColor(new Color(0x0000c0), img.getRGB(140, 75));
        assertColor(Color.WHITE, img.getRGB(20, 75));
    }

    @Test
    void errorPaths() throws Exception {
        Path png = dir.resolve("old.png");
        Files.writeString(png, "old");
        // Unlike the JPEG conversion above, this call leaves an existing file alone: it ends with
        // 602 and the content is unchanged.
        String out = svg2Bitmap("\"" + png + "\" \"\" 1 0 80 60 90 \"\" \"\" \"\" \"\" \"\"");
        assertEquals(602, Host.rc, out);
        assertEquals("old", Files.readString(png));

        // Too few arguments give 198, and nothing is written.
        out = svg2Bitmap("\"" + png + "\" 1 1 80 60");
        assertEquals(198, Host.rc, out);
        assertEquals("old", Files.readString(png));

        File none = dir.resolve("none.png").toFile();
        // An unknown graph name gives 111 and creates no output file.
        out = svg2Bitmap("\"" + none + "\" costs 1 0 80 60 90 \"\" \"\" \"\" \"\" \"\"");
        assertEquals(111, Host.rc, out);
        assertTrue(out.contains("graph costs not found"), out);
        assertFalse(none.exists());
    }
}
