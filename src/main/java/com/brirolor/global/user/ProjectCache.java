package com.brirolor.global.user;

import android.text.TextUtils;

import com.brirolor.code.utils.GsonUtil;
import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.global.bean.Project;

/**
 * The project the user works in, kept in memory and as JSON under "currentProject" so it survives
 * a restart.
 */
public class ProjectCache {

    private static final String KEY = "currentProject";

    private ProjectCache() {}

    private static class Holder {
        private static final ProjectCache INSTANCE = new ProjectCache();
    }

    public static ProjectCache get() {
        return Holder.INSTANCE;
    }

    private Project project;

    public void saveProject(Project project) {
        this.project = project;
        SharedPreUtils.setString(KEY, GsonUtil.getGson().toJson(project));
    }

    /** null when none is stored. */
    public Project getCurrentProject() {
        if (project == null) {
            String json = SharedPreUtils.getString(KEY);
            if (!TextUtils.isEmpty(json)) {
                project = GsonUtil.getGson().fromJson(json, Project.class);
            }
        }
        return project;
    }

    public void clear() {
        project = null;
        SharedPreUtils.setString(KEY, "");
    }
}
