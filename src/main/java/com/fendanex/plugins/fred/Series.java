package com.fendanex.plugins.fred;

/**
 * Holder for one series' metadata. Every field, including the dates and last_updated, is a plain
 * String with no parsing or checks, so any date comparison has to parse it first, for example with
 * the yyyy-MM-dd helpers in StrUtil.
 */
public class Series {
    private String id;
    private String title;
    private String source;
    private String release;
    private String seasonal_adjustment;
    private String realtime_start;
    private String realtime_end;
    private String observation_start;
    private String observation_end;
    private String frequency;
    private String units;
    private String last_updated;
    private String notes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getSeasonal_adjustment() {
        return seasonal_adjustment;
    }

    public void setSeasonal_adjustment(String seasonal_adjustment) {
        this.seasonal_adjustment = seasonal_adjustment;
    }

    public String getRealtime_start() {
        return realtime_start;
    }

    public void setRealtime_start(String realtime_start) {
        this.realtime_start = realtime_start;
    }

    public String getRealtime_end() {
        return realtime_end;
    }

    public void setRealtime_end(String realtime_end) {
        this.realtime_end = realtime_end;
    }

    public String getObservation_start() {
        return observation_start;
    }

    public void setObservation_start(String observation_start) {
        this.observation_start = observation_start;
    }

    public String getObservation_end() {
        return observation_end;
    }

    public void setObservation_end(String observation_end) {
        this.observation_end = observation_end;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
