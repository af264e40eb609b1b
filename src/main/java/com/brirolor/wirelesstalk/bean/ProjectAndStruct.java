/*
 * Pairs a project with one of its location nodes. AddDeviceActivity receives it as the data of a
 * selected_bind_struct event, using the project id in the request path and the location's id and
 * name for the new device. Unlike ProjectAndMachineList, it is not Serializable.
 */
package com.brirolor.wirelesstalk.bean;

import com.brirolor.global.bean.Project;

/**
 * description: 项目和位置
 **/
public class ProjectAndStruct {
    /** 项目*/
    private Project project;
    /** 项目位置*/
    private ProjectStruct projectStruct;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public ProjectStruct getProjectStruct() {
        return projectStruct;
    }

    public void setProjectStruct(ProjectStruct projectStruct) {
        this.projectStruct = projectStruct;
    }

    @Override
    public String toString() {
        return "ProjectAndStruct{" +
                "project=" + project +
                ", projectStruct=" + projectStruct +
                '}';
    }
}
