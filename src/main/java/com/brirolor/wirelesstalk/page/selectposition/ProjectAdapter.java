/*
 * Binds each Project from the shared list into an item_project row and compares its id with
 * currentProject to colour the name and show the check image. A tap reports only the row position
 * to OnSelectCallBack. The owner picks the project from its own list and may pass a new current
 * project through setCurrentProject.
 */
package com.brirolor.wirelesstalk.page.selectposition;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.ui.loadmoreview.ui.LoadMoreRecycleAdapter;
import com.brirolor.global.bean.Project;
import com.brirolor.wirelesstalk.R;

import java.util.List;

/**
 * 项目列表: one row per project, the current project (same id) marked and shown in the theme colour.
 * The list is kept by reference, so the owner refills it in place and then notifies.
 */
public class ProjectAdapter extends LoadMoreRecycleAdapter<ProjectAdapter.ViewHolder> {

    private List<Project> projectList;
    private Project currentProject;
    private OnSelectCallBack onSelectCallBack;

    public ProjectAdapter(List<Project> list, Project currentProject, OnSelectCallBack onSelectCallBack) {
        super(list, false);
        this.projectList = list;
        this.currentProject = currentProject;
        this.onSelectCallBack = onSelectCallBack;
    }

    /**
     * The owner calls notifyDataSetChanged afterwards.
     */
    public void setCurrentProject(Project currentProject) {
        this.currentProject = currentProject;
    }

    @Override
    public ViewHolder createMViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindMViewHolder(ViewHolder holder, final int position) {
        Project project = projectList.get(position);
        // With no current project no row is marked. The comparison calls getId on the current
        // project, so that id must not be null.
        boolean isCurrent = currentProject != null && currentProject.getId().equals(project.getId());
        holder.tvName.setText(project.getName());
        // Both branches set a colour because holders are reused, so a row that loses its mark gets
        // the plain colour back when it is rebound.
        holder.tvName.setTextColor(isCurrent
                ? holder.itemView.getResources().getColor(R.color.themeColor) : Color.parseColor("#333333"));
        // GONE rather than INVISIBLE, so the icon takes no room on unmarked rows; both cases are
        // set for the same reuse reason as the colour.
        holder.imvSelect.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

        holder.vgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so the callback gets the index the row
                // had when it was last bound.
                onSelectCallBack.onSelected(position);
            }
        });
    }

    @Override
    public int getItemType(int position) {
        // Every row uses the same view type.
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView imvSelect;
        private ViewGroup vgItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            imvSelect = itemView.findViewById(R.id.imvSelect);
            vgItem = itemView.findViewById(R.id.vgItem);
        }
    }

    public interface OnSelectCallBack {
        void onSelected(int position);
    }
}
