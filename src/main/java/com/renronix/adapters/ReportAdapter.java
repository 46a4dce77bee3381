/*
 * Shows a list of report options, each with a title and optional details. Rows of the closed-place
 * and location types carry a checkbox that writes straight to the Report's checked flag, and all
 * other types open an input dialog whose result replaces the details. Both paths call refreshView
 * on the hosting ReportActivity.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renronix.R;
import com.renronix.models.Report;
import com.renronix.screens.ReportActivity;
import com.renronix.utils.ReportType;
import com.renronix.widgets.InputDialog;

import java.util.ArrayList;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    private ArrayList<Report> mReports;
    private Context mContext;
    private ReportActivity parentActivity;

    /**
     * The context must be a ReportActivity; any other context fails the cast here.
     */
    public ReportAdapter(Context activity, ArrayList<Report> reports) {
        mReports = reports;
        mContext = activity;
        parentActivity = (ReportActivity) activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Report report = mReports.get(position);
        holder.mTitleTextView.setText(report.getTitle());

        // Details show only when non-null and not blank; otherwise the details view is gone.
        if (report.getDetails() != null) {
            if (report.getDetails().trim().length() > 0) {
                holder.mDetailsTextView.setVisibility(View.VISIBLE);
                holder.mDetailsTextView.setText(report.getDetails());
            } else {
                holder.mDetailsTextView.setVisibility(View.GONE);
            }
        } else {
            holder.mDetailsTextView.setVisibility(View.GONE);
        }

        // Holders are recycled across types, so each branch clears the other's click or checkbox
        // listener. The checkbox listener is removed before setChecked so that restoring a
        // recycled box does not fire the previous row's handler.
        if (report.getType() == ReportType.WAS_CLOSED
            || report.getType() == ReportType.LOCATION) {
            holder.view.setOnClickListener(null);
            holder.mCheckBox.setVisibility(View.VISIBLE);
            holder.mCheckBox.setOnCheckedChangeListener(null);
            holder.mCheckBox.setChecked(report.isChecked());
            holder.mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                report.setChecked(isChecked);
                if (parentActivity != null) {
                    parentActivity.refreshView();
                }
            });
        } else {
            holder.mCheckBox.setVisibility(View.GONE);
            holder.view.setOnClickListener(view -> {
                // The last argument flags phone reports for the dialog; the returned text
                // overwrites the details and the whole list is redrawn to show it.
                InputDialog.openEditDialog(mContext, report.getTitle(), report.getDetails(), report.getPlaceholder(), report.getType() == ReportType.PHONE, text -> {
                    report.setDetails(text);
                    notifyDataSetChanged();
                    if (parentActivity != null) {
                        parentActivity.refreshView();
                    }
                });
            });
        }
    }


    @Override
    public int getItemCount() {
        return mReports.size();
    }

    /**
     * Looks up the three child views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private TextView mTitleTextView;
        private TextView mDetailsTextView;
        private CheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            mTitleTextView = (TextView) view.findViewById(R.id.text_title);
            mDetailsTextView = (TextView) view.findViewById(R.id.text_details);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        }

    }
}
