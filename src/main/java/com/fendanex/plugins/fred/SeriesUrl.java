/*
 * Builds request URLs for FRED series endpoints. The constructor already appends "/series", so
 * each search method adds only the remainder: searchObservations() gives
 * ".../series/observations?" and searchSeries() adds just the '?'. Setters add series,
 * observation-window, aggregation, vintage, search and tag parameters. Free text, date lists and
 * tag lists go through URLEncoder, while ids, dates, frequency, aggregation method and search type
 * are appended unescaped, so those values must already be URL-safe.
 */
package com.fendanex.plugins.fred;

public class SeriesUrl extends FredUrl {
    public SeriesUrl() {
        this.fred_url = baseUrl() + "/series";
    }
    
    public void searchSeries() {
        this.fred_url = this.fred_url + "?";
    }
    
    public void searchObservations() {
        this.fred_url = this.fred_url + "/observations?";
    }
    
    public void searchRelease() {
        this.fred_url = this.fred_url + "/release?";
    }
    
    /**
     * Yields ".../series/search?", and setSearch_text supplies the text; searchSearchTag and
     * searchRelatedTag extend the same path with "/tags" or "/related_tags".
     */
    public void searchSearch() {
        this.fred_url = this.fred_url + "/search?";
    }
    
    public void searchTag() {
        this.fred_url = this.fred_url + "/tags?";
    }
    
    public void searchSearchTag() {
        this.fred_url = this.fred_url + "/search/tags?";
    }
    
    public void searchRelatedTag() {
        this.fred_url = this.fred_url + "/search/related_tags?";
    }
    
    public void searchVintageDates() {
        this.fred_url = this.fred_url + "/vintagedates?";
    }
    
    /**
     * Appended unescaped, so a series id containing '&', '=' or a space would split or corrupt the
     * query.
     */
    public void setSeries_id(String series_id) {
        this.fred_url = this.fred_url + "series_id=" + series_id +"&";
    }
    
    public void setObservation_start(String observation_start) {
        this.fred_url = this.fred_url + "observation_start=" + observation_start +"&";
    }
    
    public void setObservation_end(String observation_end) {
        this.fred_url = this.fred_url + "observation_end=" + observation_end +"&";
    }
    
    public void setAggregation_method(String aggregation_method) {
        this.fred_url = this.fred_url + "aggregation_method=" + aggregation_method +"&";
    }
    
    /**
     * Encoding turns a comma-separated list such as "2020-01-01,2021-01-01" into
     * "2020-01-01%2C2021-01-01".
     */
    public void setVintage_dates(String vintage_dates) {
        try {
            this.fred_url = this.fred_url + "vintage_dates=" + 
                                java.net.URLEncoder.encode(vintage_dates, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "vintage_dates=" + vintage_dates +"&";
        }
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
    
    /**
     * Same encoding as setSearch_text, but written under the series_search_text parameter name.
     */
    public void setSeries_Search_text(String search_text) {
    	
        try {
            this.fred_url = this.fred_url + "series_search_text=" + 
                                java.net.URLEncoder.encode(search_text, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "series_search_text=" + search_text +"&";
        }
    }

    public void setSearch_type(String search_type) {
        this.fred_url = this.fred_url + "search_type=" + search_type +"&";
    }
    
    public void setTag_names(String tag_names) {
        try {
            this.fred_url = this.fred_url + "tag_names=" + 
                                java.net.URLEncoder.encode(tag_names, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "tag_names=" + tag_names +"&";
        }
    }
    
    public void setFrequency(String frequency) {
        this.fred_url = this.fred_url + "frequency=" + frequency +"&";
    }
    
    /**
     * Exclusion tags are encoded like setTag_names, so the separators in a ';'-separated list are
     * sent as %3B.
     */
    public void setExclude(String exclude_tag_names) {
        try {
            this.fred_url = this.fred_url + "exclude_tag_names=" + 
                                java.net.URLEncoder.encode(exclude_tag_names, "UTF-8") +"&";
        }
        catch(java.io.UnsupportedEncodingException uee) {
            this.fred_url = this.fred_url + "exclude_tag_names=" + exclude_tag_names +"&";
        }
    }

}
