/*
 * Builds a zip archive from a one-column string matrix named by args[0]; each non-empty row names
 * a file or a directory, and directories are walked recursively. Local macros give the output path
 * (j_saving, with tilde expansion and resolution against the working directory), an optional
 * compression level and j_allow_absolute_path. zipOneFile writes one entry per file through the
 * shared zipbuf and updates the StZipfileInfo counters. On success the counts and sizes are
 * printed and stored as scalars, and on a nonzero result the archive is deleted.
 */
package com.fendanex.plugins.zip;

import com.fendanex.plugins.SmclType;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Mata;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

    static final int BUFFERSZ=1024 * 128;
    
    /**
     * The anonymous file visitor can't assign the local rc, so it writes its result here, and the
     * walk copies it back into rc afterwards.
     */
    static int globalRC = 0;
    static byte[] zipbuf = new byte[BUFFERSZ];
    
    /**
     * Returns 198 when the matrix isn't one column wide or the level isn't an integer, 601 when
     * the output can't be opened, 692 for other I/O errors, or a nonzero poll result.
     */
    public static int 
    zipfile(String[] args)  {

        String matrixName = args[0];
        
        StZipfileInfo zipInfo = new StZipfileInfo();
        int rc = 0;
        long cols = Mata.getMataColTotal(matrixName);
        String saving = Macro.getLocalSafe("j_saving");
        boolean allowAbsolutePath = Macro.getLocal("j_allow_absolute_path")!=null;
        Path wd = Paths.get(SFIToolkit.getWorkingDir());

        if ( cols != 1 )  
            return 198;
        
        saving = SFIToolkit.processTildePath(saving);
        
        Path tmp = Paths.get(saving);
        if ( !tmp.isAbsolute() )
            tmp = wd.resolve(tmp);
        // savePath is normalized so that it compares equal to the normalized input path of the
        // archive itself, which keeps the archive from being added to itself.
        final Path savePath = tmp.normalize();
        
        try (FileOutputStream fos = new FileOutputStream(savePath.toFile());
        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFERSZ);
        ZipOutputStream zos = new ZipOutputStream(bos)) {
            
            // optional compression level
            String sLevel = Macro.getLocal("j_compression_level");
            // An unparseable level ends the command with 198 right away and skips the summary.
            if ( sLevel != null ) {
                try {
                    int level = Integer.parseInt(sLevel);
                    zos.setLevel(level);
                } 
                catch (NumberFormatException nfe) {
                    return 198;
                }
            }

            long rows = Mata.getMataRowTotal(matrixName);
            
            final long COL = 0;
            for (long row = 0; row < rows; row++) {
                String element = Mata.getMataStringAt(matrixName, row, COL);

                // Empty rows are skipped and not counted.
                if ( element.isEmpty() ) continue;

                Path p = Paths.get(element);
                final boolean bAbsolute;
                Path absolute = p;
                // bAbsolute records whether the row was written as an absolute path, and
                // zipOneFile uses it to form the entry name.
                if ( !p.isAbsolute() ) {
                    absolute = wd.resolve(p);
                    bAbsolute = false;
                }
                else
                    bAbsolute = true;
                
                absolute = absolute.normalize();
                if ( Files.isDirectory(absolute) ) {
                    // Only visitFile is overridden, so folders produce no entries of their own.
                    // Returning TERMINATE once globalRC is nonzero stops the walk.
                    Files.walkFileTree(absolute, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
                            // do not add the zipfile itself
                            if ( savePath.compareTo(file) != 0 ) {
                                globalRC = zipOneFile(zos, wd, file, bAbsolute, 
                                    allowAbsolutePath, zipInfo);                                
                            }
                            if (globalRC == 0) return FileVisitResult.CONTINUE;
                            return FileVisitResult.TERMINATE;
                        }
                    });
                    rc = globalRC;
                }
                else {
                    // do not add the zipfile itself
                    if ( savePath.compareTo(absolute) != 0 ) {
                        rc = zipOneFile(zos, wd, absolute, bAbsolute, 
                            allowAbsolutePath, zipInfo);
                    }
                }
                
                // The first nonzero result stops the loop over rows.
                if ( rc != 0 ) break;
            }
        }
        catch(FileNotFoundException e) {
            if ( !SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")  ) {
                SFIToolkit.errorln(e.getMessage());
            }
            rc = 601;        
        }
        catch(IOException e) {
            if ( !SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")  ) {
                SFIToolkit.errorln(e.getMessage());
            }
            rc = 692;
        }
        
        if ( rc == 0 ) {
            SFIToolkit.displayln("");
            SFIToolkit.displayln(SmclType.wrap(String.format("total processed:  %,d",zipInfo.total),SmclType.TEXT));
            SFIToolkit.displayln(SmclType.wrap(String.format("        skipped:  %,d",zipInfo.failed),(zipInfo.failed>0)?SmclType.ERROR:SmclType.TEXT));
            SFIToolkit.displayln(SmclType.wrap(String.format("       archived:  %,d",zipInfo.success),SmclType.TEXT));
            Scalar.setValue("archived", zipInfo.success, 3);
            Scalar.setValue("skipped", zipInfo.failed, 3);
            Scalar.setValue("total", zipInfo.total, 3);
            Scalar.setValue("compressed_size", zipInfo.compressedSize, 3);
            Scalar.setValue("processed_size", zipInfo.uncompressSize, 3);
            // The ratio is compressed over uncompressed bytes, so 300 of 1,000 gives 0.3. With no
            // bytes processed it is 0.0/0, which Java evaluates to NaN.
            Scalar.setValue("compression_ratio", (double)zipInfo.compressedSize/zipInfo.uncompressSize, 3);
        }
        else {
            try
            {
                // Any nonzero result deletes the archive, a poll break included, so no partial zip
                // is left behind; a failed delete is reported only through errorDebug.
                Files.delete(savePath);
            }
            catch (IOException e)
            {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
            }
        }
        return rc;
    }

    /**
     * Entry names work as follows: a relative input is made relative to the working directory, so
     * /home/u/work/data/a.csv under /home/u/work is stored as data/a.csv. An absolute input keeps
     * its full path only when absolute paths are allowed; otherwise its root is stripped, so
     * /tmp/a.csv becomes tmp/a.csv.
     */
    private static int 
    zipOneFile( ZipOutputStream zos, Path workDir, Path path, 
		boolean isPathAbsolute, 
		boolean allowAbsolutePath,
		StZipfileInfo info ) 
        throws IOException
	{
        final Path absolute = path;
        long bytesTotal = 0L;
        long compressedSize = 0L;
        if ( !isPathAbsolute ) {
            path = workDir.relativize(path);
        }
        else if ( !allowAbsolutePath ) {
            path = path.getRoot().relativize(path); 
        }
        
        int rc = 0;
        if ((rc = SFIToolkit.pollnow())!=0) 
			return rc;
    
        // now we are echoing
        SFIToolkit.display(SmclType.wrap("    "+"adding: "+path.toString(), SmclType.TEXT));
        // total is incremented before the file is opened, so an unreadable file counts in both
        // total and failed.
        info.total++;

        FileInputStream fin = null;
        BufferedInputStream in = null;

        try {
            fin = new FileInputStream(absolute.toString());
        }
        catch(FileNotFoundException e) {
            info.failed++;
            SFIToolkit.displayln("");
            SFIToolkit.displayln(SmclType.wrap("    error reading " + path.toString() + "; skipping", SmclType.ERROR));
            // Returning 0 lets one unreadable file be skipped without stopping the archive.
            return 0;
        }
        
        in = new BufferedInputStream(fin, BUFFERSZ);

        ZipEntry ze = new ZipEntry(path.toString());
        zos.putNextEntry(ze);

        // Transfer bytes from the file to the ZIP file
        int byteCount;
        // pollstd is checked after every buffer. On a break the entry is still closed, but its
        // sizes and success are not counted.
        while ((byteCount = in.read(zipbuf)) > 0) {
            zos.write(zipbuf, 0, byteCount);
            bytesTotal += byteCount;
            if ( (rc = SFIToolkit.pollstd())!= 0 ) break;
        }
        zos.closeEntry();
        
        if ( rc == 0 ) {
            // The compressed size is known only after closeEntry has finished the entry.
            compressedSize = ze.getCompressedSize();
            info.compressedSize += compressedSize;
            info.uncompressSize += bytesTotal;
            info.success++;
            // percent is the space saved, so 1,000 bytes compressed to 300 gives 70, shown as
            // "deflated 70%". A result of 0 or less, as when a small file grows, prints "stored
            // 0%".
            double percent = (1-(double)compressedSize/bytesTotal)*100;
            if ( percent <= 0.0 ) 
                SFIToolkit.displayln(SmclType.wrap(String.format(" (stored 0%%)"), SmclType.TEXT));
            else
                SFIToolkit.displayln(SmclType.wrap(String.format(" (deflated %.0f%%)",percent), SmclType.TEXT));
        }
        
        try {
            // Closing the buffered stream also closes fin, and errors on close are ignored.
            if (in != null) in.close(); 
        }
        catch (IOException e) { 
        }
        return rc;
    }
    
    
}
