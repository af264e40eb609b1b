/*
 * Serializable holder that pairs one project with its list of entrance machines, with getters,
 * setters and a toString that prints both fields.
 */
package com.brirolor.wirelesstalk.bean;

import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.Project;

import java.io.Serializable;
import java.util.List;

/**
 * description: 工程和门口机
 **/
public class ProjectAndMachineList implements Serializable {
    /** 项目*/
    private Project project;
    /**门口机列表 */
    private List<EntranceMachine> entranceMachineList;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<EntranceMachine> getEntranceMachineList() {
        return entranceMachineList;
    }

    public void setEntranceMachineList(List<EntranceMachine> entranceMachineList) {
        this.entranceMachineList = entranceMachineList;
    }

    @Override
    public String toString() {
        // Uses the toString of Project and of each EntranceMachine; a field left unset prints as
        // "null".
        return "ProjectAndMachineList{" +
                "project=" + project +
                ", entranceMachineList=" + entranceMachineList +
                '}';
    }
}
