/*
 * Exports a graph as a PNG or JPEG file. The host first writes the graph to a temporary SVG
 * through a translate command with the Graph2svg translator, and Batik then transcodes that SVG
 * into the requested format. `svg2Bitmap` is the entry point: it parses 11 or 12 string arguments,
 * resolves the destination to an absolute path and hands everything to `doConvert`. Both return
 * host-style codes: 0 on success, 602 when the file exists without replace, 198 for syntax or
 * export failures, or the translate command's own nonzero code.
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
    enum TransType {PNG, JPEG};

    /**
     * `ofile` is the name as the user gave it and is used only in messages; `dst` is the resolved
     * absolute path used for every file operation.
     */
    private static int  doConvert ( String ofile,
                                    String dst, 
                                    String gname,
                                    int    gtype,
                                    boolean breplace, 
                                    int width, 
                                    int height,
                                    int quality,
                                    String fontface,
                                    String fontfacesans,
                                    String fontfaceserif,
                                    String fontfacemono,
                                    String fontfacesymbol) {
        try {
            File dst_file;
            dst_file = new File(dst);

            // An existing file without replace fails with 602. An existing file with replace is
            // deleted first, and a failed delete gives 198.
            if (dst_file.exists()) {
                if (!breplace) {
                    SFIToolkit.errorln("file {bf:" + ofile + "} already exists");
                    return (602);
                }
                else {
                    if (!dst_file.delete()) {
                        SFIToolkit.errorln("failed to export to the specified format.");
                        return (198);
                    }
                }
            }
            else {
                if (breplace) {
                    // With replace and no existing file, only a note is printed and the export
                    // continues.
                    SFIToolkit.displayln("{txt}(file {bf:" + ofile + "} not found)");
                }
            }

            TransType type = TransType.PNG;
            // Only 2 selects JPEG; every other value, including the default 1, produces PNG.
            if (gtype == 2) {
                type = TransType.JPEG;
            }
            else {
                type = TransType.PNG;
            }
            
            // A temporary name plus ".svg" is where the translate command writes and where Batik
            // later reads.
            String   src_svg = SFIToolkit.getTempFile();
            
            src_svg += ".svg";
            
            String gencmd = null;
            // An empty graph name leaves out `name()`; otherwise `name(gname)` is added. Both
            // forms pass the same width and height that the transcoder later receives.
            if (gname.equals("")) {
                gencmd = "quietly translate @Graph "
                    + "\""
                    + src_svg
                    + "\""
                    + ", translator(Graph2svg) "
                    + "replace "
                    + "width("
                    + width
                    + ") "
                    + "height("
                    + height
                    + ") "
                    ;
            }
            else {
                gencmd = "quietly translate @Graph "
                    + "\""
                    + src_svg
                    + "\""
                    + ", translator(Graph2svg) "
                    + "replace "
                    + "width("
                    + width
                    + ") "
                    + "height("
                    + height
                    + ")  "
                    + "name("
                    + gname
                    + ") "
                    ;
            }
            
            // Each font option is appended only when non-empty and wrapped in quotes, so fontface
            // "Serif" adds ` fontface("Serif") `.
            if (!fontface.equals("")) {
                gencmd += " fontface(\"" + fontface + "\") ";
            }
            if (!fontfacesans.equals("")) {
                gencmd += " fontfacesans(\"" + fontfacesans + "\") ";
            }
            if (!fontfaceserif.equals("")) {
                gencmd += " fontfaceserif(\"" + fontfaceserif + "\") ";
            }
            if (!fontfacemono.equals("")) {
                gencmd += " fontfacemono(\"" + fontfacemono + "\") ";
            }
            if (!fontfacesymbol.equals("")) {
                gencmd += " fontfacesymbol(\"" + fontfacesymbol + "\") ";
            }
                    
            // A nonzero code from the translate command is returned unchanged, so the caller sees
            // the command's own error.
            int rc = SFIToolkit.executeCommand(gencmd, false);
            if (rc != 0) {
                return (rc);
            }
              
            File src_file;
            src_file  = new File(src_svg);            

            // Batik's input takes a URI string; going through `Path` yields a `file:` URI for the
            // temporary SVG.
            TranscoderInput input_image =
                new TranscoderInput(Paths.get(src_file.getPath()).toUri().toURL().toString());

            Transcoder converter = null;
            OutputStream ostream = null;
            TranscoderOutput output_image = null;

            if (type == TransType.PNG) {
                ostream = new FileOutputStream(dst);
                output_image = new TranscoderOutput(ostream);
                converter = new PNGTranscoder();
                converter.addTranscodingHint(PNGTranscoder.KEY_WIDTH,
                        (float)width);
                converter.addTranscodingHint(PNGTranscoder.KEY_HEIGHT,
                        (float)height);
                
                // by default Batik generates a transparent background
                converter.addTranscodingHint(PNGTranscoder.KEY_FORCE_TRANSPARENT_WHITE, true);
            }
            else {
                ostream = new FileOutputStream(dst);
                output_image = new TranscoderOutput(ostream);
                
                // A negative quality falls back to 90, and the value is divided by 100 for Batik's
                // 0–1 range, so 75 becomes 0.75.
                if (quality < 0) {
                    quality = 90;
                }
                converter = new JPEGTranscoder();
                converter.addTranscodingHint(JPEGTranscoder.KEY_WIDTH,
                        (float) width);
                converter.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT,
                        (float) height);
                converter.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
                        (float) quality/100.0f);
                // JPEG has no alpha channel, and this hint fills transparent areas with white as
                // the PNG branch does.
                converter.addTranscodingHint(JPEGTranscoder.KEY_FORCE_TRANSPARENT_WHITE, true);
            }

            converter.transcode(input_image, output_image);

            if (type == TransType.PNG) {
                SFIToolkit.displayln("{txt}file {bf:" + ofile + "} written in PNG format");
            }
            else {
                SFIToolkit.displayln("{txt}file {bf:" + ofile + "} written in JPEG format");
            }       

            // The stream is flushed and closed, and the temporary SVG deleted, only after a
            // transcode that did not throw; the result of `delete` is ignored.
            ostream.flush();
            ostream.close();

            src_file.delete(); // Delete the temporary svg file.
            
        } catch (Exception e) {
            // Any exception from the checks, the command or the transcode is reported with one
            // generic message and code 198.
            SFIToolkit.errorln("failed to export to the specified format.");
            return (198);
        }
        return (0);
    }

    /**
     * With 12 arguments the graph name sits at index 1. With 11 there is no name, so every later
     * field moves down one index and `gname` becomes empty.
     */
    public static  int svg2Bitmap ( String [] args ) 
    {
        String  destFile = null;
        int     rc;
        boolean breplace;
        String  dstfn = null;
        String  gname = null;
        int     gtype = 1;
        int     replace = 0;
        int     width =  -1;
        int     height =  -1;
        int     quality = 90;
        String  fontface = null;
        String  fontfacesans = null;
        String  fontfaceserif = null;
        String  fontfacemono= null;
        String  fontfacesymbol= null;
        
        rc = 0;
        if (args.length == 12) {
            dstfn = args[0];
            gname = args[1];
            gtype = Integer.parseInt(args[2]);
            replace = Integer.parseInt(args[3]);
            width = Integer.parseInt(args[4]);
            height = Integer.parseInt(args[5]);
            quality = Integer.parseInt(args[6]);
            fontface = args[7];
            fontfacesans = args[8];
            fontfaceserif = args[9];
            fontfacemono= args[10];
            fontfacesymbol= args[11];
        }
        else if (args.length == 11) {
            dstfn = args[0];
            gname = "";
            gtype = Integer.parseInt(args[1]);
            replace = Integer.parseInt(args[2]);
            width = Integer.parseInt(args[3]);
            height = Integer.parseInt(args[4]);
            quality = Integer.parseInt(args[5]);
            fontface = args[6];
            fontfacesans = args[7];
            fontfaceserif = args[8];
            fontfacemono= args[9];
            fontfacesymbol= args[10];
        }
        else {
            // Any other argument count is a syntax error, and the method returns 198 without
            // converting.
            SFIToolkit.error("syntax error\n");
            return (198);
        }

        // resolve the filename
        destFile = SFIToolkit.resolvePath(dstfn).getAbsolutePath();

        // Any nonzero replace flag, for example "1", turns replacing on.
        breplace = (replace == 0) ? false : true;
        
        rc = doConvert(dstfn, destFile, gname, gtype, breplace, 
            width, height, quality,
            fontface, fontfacesans, fontfaceserif, fontfacemono, fontfacesymbol);
        
        return (rc);
    }
}
