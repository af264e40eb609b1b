/*
 * A Serializable pair of id and name, each with a getter and a setter; toString shows both.
 */
package com.brirolor.global.bean;

import java.io.Serializable;

/**
 * A project the user manages.
 */
public class Project implements Serializable {

    /**
     * Both fields stay null until they are set or deserialized, and toString then prints "null".
     */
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
        return "Project{id='" + id + '\''
                + ", name='" + name + '\'' + '}';
    }
}
