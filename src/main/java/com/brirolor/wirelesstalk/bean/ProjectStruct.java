/*
 * Pairs a location's id and name as plain strings, set through setters and printed by toString.
 * Neither is checked, so both may be null.
 */
package com.brirolor.wirelesstalk.bean;

/**
 * A location (building, unit...) inside a project.
 */
public class ProjectStruct {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ProjectStruct{id='" + id + '\''
                + ", name='" + name + '\'' + '}';
    }
}
