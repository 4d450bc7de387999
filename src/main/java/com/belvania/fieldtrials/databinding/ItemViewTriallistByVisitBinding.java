/*
 * Declares the views of the visit row layout and its VisitItemData variable, and offers static
 * ways to get a binding, either by inflating item_view_triallist_by_visit or by binding an
 * existing view. Each overload without a component passes DataBindingUtil's default component to
 * the deprecated overload that takes one, which does the actual work. The concrete subclass fills
 * the view fields and implements setItemData.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData;

public abstract class ItemViewTriallistByVisitBinding extends ViewDataBinding {
    @NonNull
    public final TextView date;
    @NonNull
    public final View daySeparator;
    @NonNull
    public final TextView missingMeasurements;
    @NonNull
    public final TextView sites;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView today;
    /**
     * Written by the subclass's setItemData; getItemData only returns it.
     */
    @Bindable
    protected VisitItemData mItemData;

    /**
     * The subclass passes each view already cast from its bindings array; _localFieldCount is the
     * number of observed fields.
     */
    protected ItemViewTriallistByVisitBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView date
        , View daySeparator
        , TextView missingMeasurements
        , TextView sites
        , TextView title
        , TextView today
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.date = date;
        this.daySeparator = daySeparator;
        this.missingMeasurements = missingMeasurements;
        this.sites = sites;
        this.title = title;
        this.today = today;
    }
    /**
     * Implementations store the item, mark it dirty and request a rebind.
     */
    public abstract void setItemData(@Nullable VisitItemData ItemData);
    @Nullable
    public VisitItemData getItemData() {
        return mItemData;
    }
    @NonNull
    public static ItemViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // root and attachToRoot go to the inflater: with true the row is added to root, with false
        // root only supplies layout parameters.
        return androidx.databinding.ViewDataBinding.<ItemViewTriallistByVisitBinding>inflateInternal(inflater, R.layout.item_view_triallist_by_visit, root, attachToRoot, component);
    }
    @NonNull
    public static ItemViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemViewTriallistByVisitBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent and without attaching, so the caller must add the returned root
        // view itself.
        return androidx.databinding.ViewDataBinding.<ItemViewTriallistByVisitBinding>inflateInternal(inflater, R.layout.item_view_triallist_by_visit, null, false, component);
    }
    @NonNull
    public static ItemViewTriallistByVisitBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static ItemViewTriallistByVisitBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast requires view to be the root of item_view_triallist_by_visit.
        return (ItemViewTriallistByVisitBinding)bind(component, view, R.layout.item_view_triallist_by_visit);
    }
}
