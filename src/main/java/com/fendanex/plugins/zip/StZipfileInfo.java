/*
 * Mutable counters that the zip and unzip commands use to tally entries and byte sizes.
 */
package com.fendanex.plugins.zip;

public class StZipfileInfo {
    public long total = 0;
    public long success = 0;
    public long failed = 0;
    public long ignored = 0;
    
    public long uncompressSize = 0;
    public long compressedSize = 0;
    

    
}
