/*
 * Builds request URLs for FRED source endpoints from the bare base address, with paths for all
 * sources, one source, or a source's releases, and a source_id setter that writes "source_id=null"
 * for a null argument.
 */
package com.fendanex.plugins.fred;

public class SourceUrl extends FredUrl {
    public SourceUrl() {
        this.fred_url = baseUrl();
    }
    
    public void searchSources() {
        this.fred_url = this.fred_url + "/sources?";
    }
    
    public void searchSource() {
        this.fred_url = this.fred_url + "/source?";
    }
    
    public void searchReleases()
    {
        this.fred_url = this.fred_url + "/source/releases?";
    }
    
    public void setSource_id(Long source_id) {
        this.fred_url = this.fred_url + "source_id=" + source_id + "&";
    }
}
