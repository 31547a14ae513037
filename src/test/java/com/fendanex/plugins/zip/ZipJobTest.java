/*
 * Drives the zip plug-ins through the host's command reader with Host.run. It reads results from
 * the r() scalars in Fendanex.state() and the return code from Host.rc. The round trip zips a file
 * and a directory tree at level 9 into the working directory and unzips the archive into another
 * directory. It then checks skipping without replace and filtering by regex. The other tests check
 * the error codes for a missing file, a non-zip file, a bad filter pattern and an unknown matrix.
 */
package com.fendanex.plugins.zip;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZipJobTest {

    @TempDir
    Path tmp;

    /**
     * The map holds boxed Doubles, so a result name that the last call did not set gives null
     * here, and unboxing it throws a NullPointerException.
     */
    private static double r(String name) {
        return Fendanex.state().rScalars.get(name);
    }

    @Test
    void zipThenUnzipRoundTrip() throws Exception {
        Path src = tmp.resolve("src");
        Files.createDirectories(src.resolve("dir/sub"));
        Files.writeString(tmp.resolve("src/a.txt"), "hello ".repeat(200));
        Files.write(tmp.resolve("src/dir/sub/b.bin"), new byte[] { 0, 1, 2, (byte) 255 });
        Path out = Files.createDirectories(tmp.resolve("out"));

        // The mata line makes F a one-column string matrix of the two names. The options reach the
        // plug-in as locals set just before the javacall.
        Host.run("cd " + src, "mata F = (\"a.txt\", \"dir\")", "local j_saving files.zip",
                "local j_compression_level 9", "javacall com.fendanex.plugins.zip.StZipfile zipfile, args(F)");
        assertEquals(0, Host.rc);
        assertTrue(Files.isRegularFile(src.resolve("files.zip")), "archive written in the working directory");
        assertEquals(2, r("archived"));
        assertEquals(2, r("total"));
        // 1204 bytes: "hello " repeated 200 times is 1200 bytes, plus the 4 bytes of b.bin.
        assertEquals(1204, r("processed_size"));
        // The ratio is compared exactly, as compressed size over processed size.
        assertEquals(r("compressed_size") / r("processed_size"), r("compression_ratio"));
        assertTrue(r("compressed_size") < 100, "level 9 deflates the repeated text");

        // After cd into out, the archive path ../src/files.zip is relative to the new working
        // directory, and j_replace 1 allows existing files to be overwritten.
        Host.run("cd " + out, "local j_replace 1", "javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(../src/files.zip)");
        assertEquals(0, Host.rc);
        assertEquals(2, r("extracted"));
        assertArrayEquals(Files.readAllBytes(tmp.resolve("src/a.txt")), Files.readAllBytes(out.resolve("a.txt")));
        assertArrayEquals(Files.readAllBytes(tmp.resolve("src/dir/sub/b.bin")), Files.readAllBytes(out.resolve("dir/sub/b.bin")));

        // again without replace: the files that are there are skipped
        Files.writeString(out.resolve("a.txt"), "mine");
        // A local given with no value is removed, which turns replace off. Both a.txt and
        // dir/sub/b.bin now exist in out, so 2 entries are skipped and none are extracted.
        Host.run("local j_replace", "javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(../src/files.zip)");
        assertEquals(0, Host.rc);
        assertEquals(2, r("skipped"));
        assertEquals(0, r("extracted"));
        assertEquals("mine", Files.readString(out.resolve("a.txt")));

        // a filter ignores the entries it does not take
        Host.run("local j_replace 1", "local j_ifilter .*\\.bin", "javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(../src/files.zip)",
                "local j_ifilter");
        // With replace back on, the pattern .*\.bin takes only b.bin, so a.txt counts as ignored
        // and b.bin is extracted. The last local clears the filter for later commands.
        assertEquals(1, r("ignored"));
        assertEquals(1, r("extracted"));
    }

    @Test
    void unzipErrors() throws Exception {
        Files.writeString(tmp.resolve("plain.zip"), "not a zip");
        Host.run("cd " + tmp, "javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(missing.zip)");
        // 601 is the code for an archive that does not exist. plain.zip exists but is not a zip,
        // which gives 603.
        assertEquals(601, Host.rc);
        Host.run("javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(plain.zip)");
        assertEquals(603, Host.rc);
        // "[a-" is an unterminated character class, so the pattern cannot compile. Only the
        // printed message is checked here, not the return code.
        String out = Host.run("local j_ifilter [a-", "javacall com.fendanex.plugins.zip.StUnzipfile unzipfile, args(plain.zip)", "local j_ifilter");
        assertTrue(out.contains("option ifilter() misspecified"), out);
    }

    @Test
    void zipNeedsOneColumnOfNames() {
        Host.run("cd " + tmp, "local j_saving x.zip", "javacall com.fendanex.plugins.zip.StZipfile zipfile, args(NoSuchMatrix)");
        // NoSuchMatrix names no Mata matrix, so the plug-in has no column of names and returns
        // 198.
        assertEquals(198, Host.rc);
    }
}
