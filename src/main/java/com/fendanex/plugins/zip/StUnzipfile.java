/*
 * Extracts a zip archive named by argv[0] into the working directory, with options read from local
 * macros. j_ifilter keeps only entries whose whole name matches its regex, and j_efilter drops
 * entries that match its regex; without j_replace an existing file is never overwritten. Each
 * entry is streamed through one 128 KB buffer, with SFIToolkit.pollnow checked before each entry
 * and after each write. The StZipfileInfo counts are printed and stored as scalars, and the method
 * returns the command's result code.
 */
package com.fendanex.plugins.zip;

import com.fendanex.plugins.SmclType;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class StUnzipfile {

    /**
     * Returns 0 on success, 198 for a bad filter regex, 601 when the archive can't be resolved or
     * found, 603 when it isn't a zip, 692 for other I/O errors, or a nonzero poll result.
     */
    public static int unzipfile(String[] argv)  {
        int     BUFFERSZ=128 * 1024;
        byte[] unzipbuf = new byte[BUFFERSZ];

        StZipfileInfo zipInfo = new StZipfileInfo();

        int rc = 0;
        
        String filename = argv[0];
        
        String replace = Macro.getLocal("j_replace");
        String sIfilter = Macro.getLocalSafe("j_ifilter");
        boolean bIfilter = !sIfilter.isEmpty();
        Pattern iPattern = null;
        try {
            // The pattern is compiled even when the option is empty, but bIfilter keeps it from
            // being used. On a syntax error the last printed line puts a caret under e.getIndex()
            // of the pattern, unless errorDebug reports that it handled the exception.
            iPattern = Pattern.compile(sIfilter);
        }
        catch (PatternSyntaxException e) {
            if (!SFIToolkit.errorDebug(e)) {
                SFIToolkit.errorln("option {bf:ifilter()} misspecified");   
                SFIToolkit.errorln("    "+ e.getDescription() + " near position " + e.getIndex() +" of");
                SFIToolkit.errorln("    {bf:" + e.getPattern()+"}");
                SFIToolkit.errorln("    " + " ".repeat(e.getIndex()) + "^");
            }
            return 198;   
        }
        
        String sEfilter = Macro.getLocalSafe("j_efilter");
        boolean bEfilter = !sEfilter.isEmpty();
        Pattern ePattern = null;
        try {
            ePattern = Pattern.compile(sEfilter);
        }
        catch (PatternSyntaxException e) {
            if (!SFIToolkit.errorDebug(e)) 
            {
                SFIToolkit.errorln("option {bf:efilter()} misspecified");   
                SFIToolkit.errorln("    "+ e.getDescription() + " near position " + e.getIndex() +" of");
                SFIToolkit.errorln("    {bf:" + e.getPattern()+"}");
                SFIToolkit.errorln("    " + " ".repeat(e.getIndex()) + "^");
            }
            return 198;   
        }
        
        // bFilter later decides whether the ignored count is printed and stored.
        boolean bFilter = (bIfilter | bEfilter);
        Path wd = Paths.get(SFIToolkit.getWorkingDir());

        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        File file = null;
        try {
            file = SFIToolkit.resolvePath(filename);
        } catch (InvalidPathException e) {
            SFIToolkit.errorln("file not found");
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")) 
            {
                SFIToolkit.errorln("    "+ e.getMessage());
            }
            return 601;
        }
        
        // A name that parses as a URL skips the existence check and goes straight to ZipFile,
        // whose failures land in the catch blocks below.
        if( !isUrl(filename) && !file.exists() ) {
            SFIToolkit.errorln("file " + filename + " not found");    
            return 601;
        }
        
               
        try (ZipFile zipfile = new ZipFile(file)) { 
            Enumeration<? extends ZipEntry> e = zipfile.entries();

            while(e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                
                // total counts file entries only, while both filters below run on every entry,
                // directories included.
                if ( !entry.isDirectory() ) zipInfo.total++; // directory entry, not actually counted
                
                // matches() needs the whole name to match: with ifilter ".*\.csv" the entry
                // "data/a.csv" is kept and "data/a.csv.bak" is ignored. An entry must pass ifilter
                // and then fail efilter to go on.
                if ( bIfilter && !iPattern.matcher(entry.getName()).matches() ) {
                    zipInfo.ignored++;
                    continue;
                }
                
                if ( bEfilter && ePattern.matcher(entry.getName()).matches() ) {
                    zipInfo.ignored++;
                    continue;
                }
                
                rc = SFIToolkit.pollnow();
                // A nonzero poll result skips this entry without counting it.
                if (rc!=0) continue;
                
                // Relative entry names resolve against the working directory, and absolute names
                // are used as they stand.
                Path path = Paths.get(entry.getName());
                Path absolute = path;
                if (!path.isAbsolute()) {
                    absolute = wd.resolve(path);
                }
                File f = absolute.toFile();
                
                // Without j_replace an existing regular file is counted as skipped (failed); an
                // existing directory never blocks an entry here.
                if ( replace==null && f.exists() && !f.isDirectory() ) {
                    SFIToolkit.display(SmclType.wrap("    can't overwrite \"", SmclType.ERROR));
                    SFIToolkit.display(SmclType.wrap(entry.getName(), SmclType.ERROR));
                    SFIToolkit.display(SmclType.wrap("\"; skipping", SmclType.ERROR));
                    SFIToolkit.displayln("");
                    zipInfo.failed++;
                    continue;
                }
                // Directory entries that reach this point only create folders and add to no
                // counter.
                if ( entry.isDirectory() ) {
                    if ( !f.exists() ) f.mkdirs();
                    continue;
                }

                // Parent folders are created first, since a file entry can arrive without its own
                // directory entry.
                Path dir = absolute.getParent();
                dir.toFile().mkdirs();

                
                SFIToolkit.displayln(SmclType.wrap("    "+"inflating: "+entry, SmclType.TEXT));
                is = new BufferedInputStream
                (zipfile.getInputStream(entry), BUFFERSZ);
                
                FileOutputStream fos = new FileOutputStream(f);
                dest = new BufferedOutputStream(fos, BUFFERSZ);
                
                int byteCount;
                // A nonzero poll after a write stops the copy, and the file is then closed with
                // what was written so far.
                while ( (byteCount = is.read(unzipbuf, 0, BUFFERSZ)) != -1
                ) {
                    dest.write(unzipbuf, 0, byteCount);
                    rc = SFIToolkit.pollnow();
                    if (rc!=0) break;
                }
                dest.flush();
                dest.close();        
                is.close();            
                zipInfo.success++;
            }
    
        }
        catch (NoSuchFileException | FileNotFoundException | InvalidPathException e) {
            SFIToolkit.errorln("file not found");
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")) 
            {
                SFIToolkit.errorln("    "+ e.getMessage());
            }
            rc = 601;
        }
        catch (ZipException e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
            SFIToolkit.errorln(e.getMessage());
            SFIToolkit.errorln("    File {bf:" + filename + "} not a zip archive.");         
            rc = 603;
        } 
        catch (IOException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")) 
            {
                SFIToolkit.errorln(e.getMessage());
            }
            rc = 692;
        }   
        
        // Only 601 and 603 suppress the summary; after 692 or a poll break it still prints and is
        // labelled incomplete.
        if ( rc != 601 && rc != 603 ) {
            SFIToolkit.displayln("");
            if ( rc == 0 ) SFIToolkit.displayln(SmclType.wrap("successfully unzipped " + filename + " to current directory", SmclType.TEXT));
            else SFIToolkit.errorln("extracting " + filename + " incomplete");
            SFIToolkit.displayln(SmclType.wrap(String.format("total processed:  %,d",zipInfo.total),SmclType.TEXT));
            SFIToolkit.displayln(SmclType.wrap(String.format("        skipped:  %,d",zipInfo.failed),(zipInfo.failed>0)?SmclType.ERROR:SmclType.TEXT));
            if ( bFilter ) 
                SFIToolkit.displayln(SmclType.wrap(String.format("        ignored:  %,d",zipInfo.ignored),SmclType.TEXT));
            SFIToolkit.displayln(SmclType.wrap(String.format("      extracted:  %,d",zipInfo.success),SmclType.TEXT));
        }
        // Reached after the extraction block whatever its outcome, so the scalars are set even
        // when the summary is suppressed; the early returns above set none.
        Scalar.setValue("extracted", zipInfo.success, 3);
        Scalar.setValue("skipped", zipInfo.failed, 3);
        if ( bFilter ) Scalar.setValue("ignored", zipInfo.ignored, 3);
        Scalar.setValue("total", zipInfo.total, 3);
        return rc;
    }
    
    /**
     * True when java.net.URL can parse the string, which needs a protocol it recognises, such as
     * one starting with file: or http:. A plain path like data/a.zip gives false.
     */
    private static boolean isUrl(String path) {
        try
        {
            @SuppressWarnings("unused")
            URL url = new URL(path);
            return true;
        } 
        catch (MalformedURLException e)
        {
            return false;
        }   
    }
    
}
