package com.belvania.fieldtrials.createplot;

import loaders.LoaderBase;

import base.BaseActivity;

import model.Key;

public class PlotDetailsLoader extends LoaderBase<Key> {

    private String templateId;
    private String ddmId;

    PlotDetailsLoader(BaseActivity owner, String templateId, String newVarName) {
        super(owner);
        this.templateId = templateId;
        this.ddmId = newVarName;
    }

    @Override
    protected Key loadData() {
        return Key.of(this.templateId, this.ddmId);
    }
}
