package com.fendanex.plugins.fred;

/**
 * Plain holder with paired getters and setters; each field stays null until its setter is called.
 */
public class Tag {
    private String name;
    private String group_id;
    private String notes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
