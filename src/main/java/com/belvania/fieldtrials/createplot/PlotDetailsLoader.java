package com.belvania.fieldtrials.createplot;

import loaders.LoaderBase;

import base.BaseActivity;

import java.sql.SQLException;

public class PlotDetailsLoader extends LoaderBase<CreatePlotData> {

    private String templateId;
    private String ddmId;

    PlotDetailsLoader(BaseActivity owner, String templateId, String newVarName) {
        super(owner);
        this.templateId = templateId;
        this.ddmId = newVarName;
    }

    @Override
    protected CreatePlotData loadData() {
        try {
            return CreatePlotData.fetch(this.templateId, this.ddmId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
