package com.fendanex.plugins.zip;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import com.fendanex.sfi.SmclType;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StUnzipfile{
    public static int unzipfile(String args[]) {
        int BUFFERSZ = 32768;
        byte unzipbuf[] = new byte[BUFFERSZ];
        StZipfileInfo zipInfo = new StZipfileInfo();
        int rc = 0;  
        String filename = args[0];
        String replace = Macro.getLocal("j_replace");
        Path wd = Paths.get(SFIToolkit.getWorkingDir());
        
        BufferedOutputStream dest = null;
        BufferedInputStream  is   = null;
        
        File file = null;
        try {
            file = SFIToolkit.resolvePath(filename);
        }
        catch (InvalidPathException e) {
            SFIToolkit.errorln("file not found");
            if ( !SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n") ) SFIToolkit.errorln("    "+e.getMessage());
            rc = 601;
            return (rc);
        }

        // a local file that is not a URL must exist
        if( !isUrl(filename) && !file.exists() ) {
            SFIToolkit.errorln("file " + filename + " not found"); 
            rc = 601;
            return (rc);
        }
        
        try {
            //Retrieves zip file content and iterates through each entry
            try ( ZipFile zipfile = new ZipFile(file) ) {
                Enumeration<? extends ZipEntry> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory())
                        zipInfo.total++;
                    
                    rc = SFIToolkit.pollnow();
                    if (rc != 0) continue; // go back to loop start not processing further
                            
                    Path path     = Paths.get(entry.getName());
                    Path absolute = path;
                    if ( !path.isAbsolute() ) absolute = wd.resolve(path);
                    File f = absolute.toFile();
                    
                    // check to see if file exists first
                    if (replace == null && f.exists() && !f.isDirectory()) {
                        SFIToolkit.display("    can't overwrite \"",SmclType.ERROR);
                        SFIToolkit.display(entry.getName(),SmclType.ERROR);
                        SFIToolkit.display("\"; skipping",SmclType.ERROR);
                        SFIToolkit.displayln("");
                        zipInfo.failed++;
                    }
                    else if (entry.isDirectory()) {
                        if (!f.exists())
                            f.mkdirs();
                    }
                    else {
                        Path dir = absolute.getParent();
                        dir.toFile().mkdirs();
                        
                        SFIToolkit.displayln("    inflating: " + entry, SmclType.TEXT);
                        
                        is = new BufferedInputStream(zipfile.getInputStream(entry));

                        int count; // number of bytes in the unzipbuf
                        FileOutputStream fos = new FileOutputStream(f);
                        dest = new BufferedOutputStream(fos, BUFFERSZ);
                        while ((count = is.read(unzipbuf, 0, BUFFERSZ)) != -1) {
                            dest.write(unzipbuf, 0, count);
                        }
                        
                        //Closes streams and cleans up
                        dest.flush();
                        dest.close();
                        is.close();
                        
                        zipInfo.success++;
                    }
                }
            }
        }
        catch (NoSuchFileException | FileNotFoundException | InvalidPathException e) {
            SFIToolkit.errorln("file not found");
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
                SFIToolkit.errorln("    "+e.getMessage());
            rc = 601;
        }
        catch (IOException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
                SFIToolkit.errorln(e.getMessage());
            rc = 692;
        }
        
        if (rc != 601) {
            SFIToolkit.displayln("");
            if (rc == 0)
                SFIToolkit.displayln("successfully unzipped " + filename + " to current directory", SmclType.TEXT);
            else
                SFIToolkit.errorln("extracting " + filename + " incomplete");
            SFIToolkit.displayln(String.format("total processed:  %,d", zipInfo.total), SmclType.TEXT);
            SFIToolkit.displayln(String.format("        skipped:  %,d", zipInfo.failed), zipInfo.failed>0?SmclType.ERROR:SmclType.TEXT);
            SFIToolkit.displayln(String.format("      extracted:  %,d", zipInfo.success), SmclType.TEXT);
        }
        
        Scalar.setValue("extracted", zipInfo.success,3);
        Scalar.setValue("skipped",   zipInfo.failed,3);
        Scalar.setValue("total",     zipInfo.total,3);
        
        return (rc);
    }
    
    private static boolean isUrl(String path) {
        try {
            new URL(path);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
