/*
 * Builds a FRED category API request URL by appending to the inherited fred_url string. The
 * constructor sets the category path, one search method then adds the sub-path and "?", and each
 * setter appends one name=value pair followed by "&". Setters called before a search method would
 * append parameters to the path. For example, searchChild then setCategory_id(13) gives the base
 * plus "/category/children?category_id=13&", with the trailing "&" left in place.
 */
package com.fendanex.plugins.fred;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CategoryUrl extends FredUrl {

    public CategoryUrl() {
        super();
        this.fred_url = baseUrl() + "/category";
    }

    public void searchCategory() {
        this.fred_url += "?";
    }

    public void searchChild() {
        this.fred_url += "/children?";
    }

    public void searchRelated() {
        this.fred_url += "/related?";
    }

    public void searchSeries() {
        this.fred_url += "/series?";
    }

    public void searchTag() {
        this.fred_url += "/tags?";
    }
    
    public void searchReleatedTag() {
        this.fred_url += "/related_tags?";
    }
    
    public void setCategory_id(Long category_id) {
        this.fred_url += "category_id=" + category_id + "&";
    }

    public void setTag_names(String tag_names) {
        try {
            // Text parameters are URL-encoded as UTF-8; category_id and tag_group_id are appended
            // unencoded.
            this.fred_url += "tag_names=" + URLEncoder.encode(tag_names, "UTF-8") + "&";
        } catch (java.io.UnsupportedEncodingException uee) {
            this.fred_url += "tag_names=" + tag_names + "&";
        }
    }

    public void setExclude(String exclude_tag_names) {
        try {
            this.fred_url += "exclude_tag_names=" + URLEncoder.encode(exclude_tag_names, "UTF-8") + "&";
        } catch (java.io.UnsupportedEncodingException uee) {
            this.fred_url += "exclude_tag_names=" + exclude_tag_names + "&";
        }

    }

    public void setTag_group_id(String tag_group_id) {
        this.fred_url += "tag_group_id=" + tag_group_id + "&";
    }

    public void setSearch_text(String search_text) {
        try {
            this.fred_url += "search_text=" + URLEncoder.encode(search_text, "UTF-8") + "&";
        } catch (UnsupportedEncodingException uee) {
            this.fred_url += "search_text=" + search_text + "&";
        }

    }
}
