/*
 * Builds request URLs for FRED release endpoints on top of FredUrl. It starts from the bare base
 * address, so each search method supplies its full path, such as "/releases?" or "/release/tags?".
 * Setters add release, tag, date and search parameters; those taking free text or tag lists
 * URL-encode the value, while the others append it verbatim.
 */
package com.fendanex.plugins.fred;

public class ReleaseUrl extends FredUrl {
    public ReleaseUrl() {
        this.fred_url = baseUrl();
    }
    
    public void searchReleases() {
        this.fred_url = this.fred_url + "/releases?";
    }
    
    public void searchRelease() {
        this.fred_url = this.fred_url + "/release?";
    }
    
    public void searchCalendar() {
        this.fred_url = this.fred_url + "/releases/dates?";
    }
    
    public void searchSeries() {
        this.fred_url = this.fred_url + "/release/series?";
    }
    
    public void searchSources() {
        this.fred_url = this.fred_url + "/release/sources?";
    }
    
    public void searchTag() {
        this.fred_url = this.fred_url + "/release/tags?";
    }
    
    public void searchReleatedTag() {
        this.fred_url = this.fred_url + "/release/related_tags?";
    }
    
    /**
     * A null id becomes the text "release_id=null&" through string concatenation.
     */
    public void setRelease_id(Long release_id) {
        this.fred_url = this.fred_url + "release_id=" + release_id + "&";
    }
    
    /**
     * URLEncoder uses form encoding, so "gdp;usa" becomes "gdp%3Busa" and spaces become '+'. UTF-8
     * is a charset every Java platform must support, so the raw-value fallback is not expected to
     * run.
     */
    public void setTag_names(String tag_names) {
        try {
            this.fred_url = this.fred_url + "tag_names=" + 
                                java.net.URLEncoder.encode(tag_names, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "tag_names=" + tag_names +"&";
        }
    }
    
    /**
     * Appends only when the argument is true, under the name include_release_dates_with_no_data,
     * so false produces the same URL as never calling this.
     */
    public void setInclude_dates_with_no_data(boolean include_dates_with_no_data) {
        if (include_dates_with_no_data == true) {
            this.fred_url = this.fred_url + "include_release_dates_with_no_data=true&";
        }
    }
    
    public void setExclude(String exclude_tag_names) {
        try {
            this.fred_url = this.fred_url + "exclude_tag_names=" + 
                                java.net.URLEncoder.encode(exclude_tag_names, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "exclude_tag_names=" + exclude_tag_names +"&";
        }
    }
    
    /**
     * Appended unescaped, so the id must already be URL-safe.
     */
    public void setTag_group_id(String tag_group_id) {
        this.fred_url = this.fred_url + "tag_group_id=" + tag_group_id +"&";
    }
    
    public void setSearch_text(String search_text) {
        try {
            this.fred_url = this.fred_url + "search_text=" + 
                                java.net.URLEncoder.encode(search_text, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "search_text=" + search_text +"&";
        }
    }
}
