/*
 * Models one row of a report checklist, pairing a fixed ReportType with a title, details,
 * placeholder and checked state that can all be changed. The title starts as the type's type
 * string.
 */
package com.renronix.models;

import com.renronix.utils.ReportType;

public class Report {

    private ReportType type;
    private String title;
    private String details;
    private String placeholder;
    private boolean isChecked;

    /**
     * type must not be null, because its type field is read at once to seed the title.
     */
    public Report(final ReportType type, final String details, boolean isChecked, final String placeholder) {

        this.type = type;
        this.title = type.type;
        this.details = details;
        this.isChecked = isChecked;
        this.placeholder = placeholder;
    }

    /**
     * Changes only the shown title; getType still returns the original type.
     */
    public void setTitle(final String title) {

        this.title = title;
    }

    public void setDetails(final String details) {

        this.details = details;
    }

    public void setChecked(final boolean checked) {
        isChecked = checked;
    }

    public void setPlaceholder(final String placeholder) {

        this.placeholder = placeholder;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public ReportType getType() {
        return type;
    }
}
