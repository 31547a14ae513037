/*
 * Builds a zip archive from the paths listed in a one-column Mata string matrix and writes it to
 * the path in the local j_saving, resolved against the working directory. zipfile reads its
 * options from locals, opens the output, and walks each listed path, using Files.walkFileTree for
 * directories; it hands every file to zipOneFile, which writes one entry and updates the shared
 * StZipfileInfo counters. The static globalRC carries the walker's result out of the anonymous
 * visitor, and zipbuf is one static copy buffer shared by every call. On success the totals are
 * printed and stored as scalars; on a nonzero code after the loop the archive is deleted.
 */
package com.fendanex.plugins.zip;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Mata;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import com.fendanex.sfi.SmclType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StZipfile {

    /**
     * Size in bytes of each chunk copied from an input file into the archive.
     */
    static final int BUFFERSZ = 32768;
    /**
     * The anonymous visitor cannot assign a local of zipfile, so the result of zipOneFile is
     * passed out through this field.
     */
    static int globalRC = 0;
    static byte zipbuf[] = new byte[BUFFERSZ];

    /**
     * args[0] names the Mata matrix. Returns 0 on success, 198 for a matrix that is not one column
     * or a non-numeric compression level, 601 when a file cannot be opened, 692 for other I/O
     * errors, or any nonzero code from pollnow.
     */
    public static int zipfile(String args[]) {
        String matrixName = args[0];
        StZipfileInfo zipInfo = new StZipfileInfo();
        int rc = 0;
        long cols = Mata.getMataColTotal(matrixName);
        String saving = Macro.getLocalSafe("j_saving");
        // Only the presence of the local matters, not its value.
        boolean allowAbsolutePath = Macro.getLocal("j_allow_absolute_path")!=null;
        
        Path wd = Paths.get(SFIToolkit.getWorkingDir());
        
        // check if 1-col string matrix
        if ( cols != 1 ) return (198);
        
        // process path if necessary
        saving = SFIToolkit.processTildePath(saving);
        
        // The save path is made absolute and normalized so the compareTo checks below can spot the
        // archive among the inputs and skip it.
        Path tmp = Paths.get(saving);
        if (!tmp.isAbsolute()) tmp = wd.resolve(tmp);
        final Path savePath = tmp.normalize();
        
        boolean bAbsolute = false;
        
        // Try-with-resources closes zos before fos, which finishes the archive before the report
        // or delete step.
        try ( FileOutputStream fos = new FileOutputStream(savePath.toFile());
              ZipOutputStream  zos = new ZipOutputStream(fos) ) {
            // A non-numeric level returns 198 at once, leaving the rest of the method unrun.
            String sLevel = Macro.getLocal("j_compression_level");
            if ( sLevel != null ) {
                try {
                    int level = Integer.parseInt(sLevel);
                    zos.setLevel(level);
                }
                catch (NumberFormatException nfe) {
                    return (198);
                }
            }
            
            // Retrieve number of rows and first column index
            long rows = Mata.getMataRowTotal(matrixName);
            long COL  = 0;
            String element;
            
            // Blank rows are skipped, so they count neither as processed nor as skipped.
            for (long row = 0; row < rows; row++) {
                element = Mata.getMataStringAt(matrixName, row, COL);
                //If the string value returned is not blank
                if (!element.isEmpty()) {
                    Path p = Paths.get(element);
                    Path absolute = p;
                    // bAbsolute records whether the user wrote an absolute path; zipOneFile uses
                    // it to choose the entry name.
                    if (!p.isAbsolute()) {
                        absolute = wd.resolve(p);
                        bAbsolute = false;
                    }
                    else {
                        bAbsolute = true;
                    }
                    // remove redundant path elements so the comparison with savePath works
                    absolute = absolute.normalize();
                    
                    //If a directory, retrieve all files in FileSystem without the need for any recursive loops
                    if (Files.isDirectory(absolute)) {
                        // Copied into an effectively final local so the anonymous visitor can read
                        // it.
                        final boolean isAbsolute = bAbsolute;
                        Files.walkFileTree(absolute, new SimpleFileVisitor<Path>() {           
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
                                // For example, with saving "out.zip" and the row ".", the walk of
                                // the working directory visits wd/out.zip, which equals savePath
                                // and is not added to itself.
                                if (savePath.compareTo(file) != 0) globalRC = zipOneFile(zos, wd, file, isAbsolute, allowAbsolutePath, zipInfo);
                                if ( globalRC == 0 ) return FileVisitResult.CONTINUE;
                                return FileVisitResult.TERMINATE;
                            }
                        });
                        rc = globalRC;
                    }
                    else {
                        if (savePath.compareTo(absolute) != 0) rc = zipOneFile(zos, wd, absolute, bAbsolute, allowAbsolutePath, zipInfo);
                    }
                    // The first nonzero code stops the loop over the remaining rows.
                    if (rc != 0) break;
                }
            }
        } catch (FileNotFoundException e) {
            // errorln prints the message only when errorDebug returns false.
            if ( !SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n") ) SFIToolkit.errorln(e.getMessage());
            rc = 601;
        } catch (IOException e) {
            if ( !SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n") ) SFIToolkit.errorln(e.getMessage());
            rc = 692;
        }
        
        if ( rc == 0 ) {
            SFIToolkit.displayln("");
            SFIToolkit.displayln(String.format("total processed:  %,d", zipInfo.total), SmclType.TEXT);
            SFIToolkit.displayln(String.format("        skipped:  %,d", zipInfo.failed), zipInfo.failed>0?SmclType.ERROR:SmclType.TEXT);
            SFIToolkit.displayln(String.format("       archived:  %,d", zipInfo.success), SmclType.TEXT);

            Scalar.setValue("archived",           zipInfo.success,3);
            Scalar.setValue("skipped",            zipInfo.failed,3);
            Scalar.setValue("total",              zipInfo.total,3);
            Scalar.setValue("compressed_size",    zipInfo.compressedSize,3);
            Scalar.setValue("processed size",     zipInfo.uncompressSize,3);
            // With no bytes processed this is 0.0/0, which gives NaN.
            Scalar.setValue("compression_ratio",  (double)zipInfo.compressedSize/zipInfo.uncompressSize,3);
        }
        else {
            // A failed delete is reported only through errorDebug.
            try { Files.delete(savePath); }
            catch (IOException e) { SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"); }
        }
        
        return (rc);
    }

    /**
     * Entry names: for a relative input with working directory /home/u, /home/u/data/a.csv becomes
     * data/a.csv; for an absolute input without the allow flag, /tmp/x.txt loses its root and
     * becomes tmp/x.txt.
     */
    private static int zipOneFile(ZipOutputStream zos, Path workDir, Path path, boolean isPathAbsolute, boolean allowAbsolutePath, StZipfileInfo info) throws IOException {
        // full path of the file to read
        Path   absolute = path;
        long   bytesTotal = 0;
        long   compressedSize = 0;

        // entry name is relative unless absolute paths are allowed
        if ( !isPathAbsolute ) {
            path = workDir.relativize(path);
        }
        else {
            if ( !allowAbsolutePath ) {
                path = path.getRoot().relativize(path);
            }
        }
        
        int rc = 0;
        // pollnow is checked before each file; a nonzero code is returned and ends the whole
        // archive.
        if ( (rc = SFIToolkit.pollnow()) != 0 ) return (rc);
        SFIToolkit.display("    adding: " + path.toString(), SmclType.TEXT);
        info.total++;
        
        // Creates an input stream to read in the files individual contents
        FileInputStream in = null;
        // A file that cannot be opened is counted as failed and skipped with 0, so archiving goes
        // on.
        try {
            in = new FileInputStream(absolute.toString());
        }
        catch (FileNotFoundException e) {
            info.failed++;
            SFIToolkit.displayln("");
            SFIToolkit.displayln("    error reading " + path.toString() + "; skipping", SmclType.ERROR);
            return (0);
        }
        
        int byteCount;
        ZipEntry ze = new ZipEntry(path.toString());
        // The entry is created only after the input opens, so a skipped file leaves no empty
        // entry.
        zos.putNextEntry(ze);
        //Loop through file's contents and write it to zos object
        while((byteCount = in.read(zipbuf)) > 0) {
            zos.write(zipbuf, 0, byteCount);
            bytesTotal += byteCount;
        }
        
        zos.closeEntry();
        
        // The compressed size is read after closeEntry.
        compressedSize = ze.getCompressedSize();
        info.compressedSize += compressedSize;
        info.uncompressSize += bytesTotal;
        info.success++;
        
        // For example, 1000 bytes compressed to 250 gives 75%; data that grows under compression
        // gives a negative value and is shown as stored 0%.
        double percent = (1.0-(double)compressedSize/bytesTotal)*100.0;
        if (percent<=0.0)
            SFIToolkit.displayln(String.format(" (stored 0%%)"), SmclType.TEXT);
        else
            SFIToolkit.displayln(String.format(" (deflated %.0f%%)", percent), SmclType.TEXT);
            
        // The input is closed only on this path; an exception while copying leaves it open.
        try { if (in != null) in.close(); } catch (IOException e) {}
        
        return (rc);
    }
}
