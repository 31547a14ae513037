package com.fendanex.plugins.fred;

/**
 * Holds one release; release_date stays a raw string, so callers parse or compare it themselves.
 */
public class Release {
    private Long id;
    private String name;
    private String release_date;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelease_date() {
        return release_date;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }
}
