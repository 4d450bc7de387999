/*
 * Points at one overview header visit by its index and reads or changes that visit's date through
 * OverviewData.
 */
package com.belvania.fieldtrials.overview.data;

import java.util.Date;

public class VisitEdit {
    private int headerIdx;

    public VisitEdit(int headerIdx) {
        this.headerIdx = headerIdx;
    }

    public Date value(OverviewData overviewData) {
        // Reads the date through headerVisit, so the index must be valid for the current
        // overviewData.
        return overviewData.headerVisit(headerIdx).visitDate();
    }

    public void update(OverviewData overviewData, Date date) {
        overviewData.updateVisitDate(headerIdx, date);
    }
}
