/*
 * Exports a graph to a PNG or JPEG file in two stages: a command writes the graph as a temporary
 * SVG, then an Apache Batik transcoder renders that SVG into the destination file. svg2Bitmap
 * parses string arguments and resolves the destination path, then hands off to doConvert, which
 * does the file checks, the command and the transcoding, and returns a numeric status code.
 */
package com.fendanex.plugins;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class SvgConverter {

    /**
     * Selects the Batik encoder and the format named in the final message.
     */
    enum TransType {
        PNG, JPEG
    }

    /**
     * ofile is the name shown in messages and dst is the absolute path actually written. The
     * result is 0 on success, 602 if the file exists and replace is off, 198 if it cannot be
     * deleted or anything throws, or the command's own nonzero code.
     */
    private static int doConvert(String ofile, String dst, String gname, int gtype, boolean breplace, int width,
            int height, int quality) {
        try {
            File dst_file = new File(dst);
            // Check to see if the file exists
            if (dst_file.exists()) {
                // Check if the string replace was specified
                if (!breplace) {
                    SFIToolkit.errorln("file " + ofile + " already exists");
                    return 602;
                }
                // Try to delete the file.
                if (!dst_file.delete()) {
                    SFIToolkit.errorln("failed to export to the specified format.");
                    return 198;
                }
            } else if (breplace) {
                // When replace is on but no file exists, only a note is printed and the export
                // still goes ahead.
                SFIToolkit.displayln("(note: file " + ofile + " not found)");
            }
            // Get the graph type
            TransType type = TransType.PNG;
            // gtype 2 means JPEG; every other value, including 0 or 3, falls back to PNG.
            if (gtype == 2) {
                type = TransType.JPEG;
            } else // PNG as the default
            {
                type = TransType.PNG;
            }

            String src_svg = SFIToolkit.getTempFile();
            // The SVG is written to the temporary name with ".svg" appended, not to the returned
            // name itself.
            src_svg += ".svg";

            String gencmd = null;
            // An empty graph name leaves out the name() option; any other name is pasted in
            // verbatim. For example, width 800 and height 600 produce "width(800) height(600)".
            if (gname.equals("")) {
                gencmd = "quietly translate @Graph " + "\"" + src_svg + "\"" + ", translator(Graph2svg) replace" + " width("
                        + width + ")" + " height(" + height + ") ";
            } else {
                gencmd = "quietly translate @Graph " + "\"" + src_svg + "\"" + ", translator(Graph2svg) replace" + " width("
                        + width + ")" + " height(" + height + ") " + " name(" + gname + ") ";
            }
            // run the translator command
            int rc = SFIToolkit.executeCommand(gencmd, false);
            // A failing command returns its code before dst is opened, so no output file is
            // created.
            if (rc != 0) {
                return rc;
            }

            // use the temporary svg file as the transcoder input
            File src_file = new File(src_svg);
            // Batik takes its input as a URI string, so the path is turned into a file: URL.
            TranscoderInput input_image = new TranscoderInput(Paths.get(src_file.getPath()).toUri().toURL().toString());

            // transcode the svg image to a png or jpeg
            Transcoder converter = null;
            OutputStream ostream = null;
            TranscoderOutput output_image = null;
            if (type == TransType.PNG) {
                ostream = new FileOutputStream(dst);
                output_image = new TranscoderOutput(ostream);
                converter = new PNGTranscoder();
                converter.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(width));
                converter.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(height));
                // This makes transparent regions of the SVG come out white in the bitmap.
                converter.addTranscodingHint(PNGTranscoder.KEY_FORCE_TRANSPARENT_WHITE, Boolean.TRUE);
            } else {
                ostream = new FileOutputStream(dst);
                output_image = new TranscoderOutput(ostream);
                // A negative quality falls back to 90. The hint is a fraction, so 90 becomes 90 /
                // 100.0 = 0.9.
                if (quality < 0) {
                    quality = 90;
                }
                converter = new JPEGTranscoder();
                converter.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(width));
                converter.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT, new Float(height));
                converter.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(quality / 100.0));
                converter.addTranscodingHint(JPEGTranscoder.KEY_FORCE_TRANSPARENT_WHITE, Boolean.TRUE);
            }

            // execute the transcoder
            converter.transcode(input_image, output_image);

            // display notes about what was done
            if (type == TransType.PNG) {
                SFIToolkit.displayln("(file " + ofile + " written in PNG format)");
            } else {
                SFIToolkit.displayln("(file " + ofile + " written in JPEG format)");
            }

            // flush and close the stream, then exit
            ostream.flush();
            ostream.close();

            // remove the temporary svg image
            src_file.delete();

        } catch (Exception e) {
            SFIToolkit.errorln("failed to export to the specified format.");

            return 198;
        }
        return 0;
    }

    /**
     * With 7 arguments the order is file, graph name, type, replace, width, height, quality. With
     * 6, the name is omitted and treated as empty. Any other count returns 198. parseInt runs
     * outside doConvert's try, so a non-numeric argument throws NumberFormatException to the
     * caller.
     */
    public static int svg2Bitmap(String[] args) {
        String destFile = null;
        int rc = 0;
        boolean breplace = false;
        String dstfn = null;
        String gname = null;
        int gtype = 1;
        int replace = 0;
        int width = -1;
        int height = -1;
        int quality = 90;

        if (args.length == 7) {
            dstfn = args[0];
            gname = args[1];
            gtype = Integer.parseInt(args[2]);
            replace = Integer.parseInt(args[3]);
            width = Integer.parseInt(args[4]);
            height = Integer.parseInt(args[5]);
            quality = Integer.parseInt(args[6]);
        } else if (args.length == 6) {
            dstfn = args[0];
            gname = "";
            gtype = Integer.parseInt(args[1]);
            replace = Integer.parseInt(args[2]);
            width = Integer.parseInt(args[3]);
            height = Integer.parseInt(args[4]);
            quality = Integer.parseInt(args[5]);
        } else {
            SFIToolkit.error("syntax error\n");
            return 198;
        }

        // File operations use the resolved absolute path, while messages keep the name as the
        // caller typed it.
        destFile = SFIToolkit.resolvePath(dstfn).getAbsolutePath();
        // Any nonzero replace value, not just 1, turns on overwriting.
        breplace = (replace == 0) ? false : true;
        rc = doConvert(dstfn, destFile, gname, gtype, breplace, width, height, quality);
        return rc;
    }
}
