/*
 * Declares the banner layout's views and its BannerData variable, with static inflate and bind
 * helpers for view_banner. Each overload without a component passes DataBindingUtil's default
 * component to the deprecated overload that takes one, which does the actual inflating or binding.
 * The concrete subclass assigns the view fields and implements setBannerData.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData;

public abstract class ViewBannerBinding extends ViewDataBinding {
    @NonNull
    public final Flow flow;
    @NonNull
    public final Guideline guideline;
    @NonNull
    public final Button negativeButton;
    @NonNull
    public final Button positiveButton;
    @NonNull
    public final TextView text;
    /**
     * Set only through the subclass's setBannerData; getBannerData just returns it.
     */
    @Bindable
    protected BannerData mBannerData;

    /**
     * flow and guideline only help the layout and get no bound values; the buttons and text are
     * driven by BannerData.
     */
    protected ViewBannerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Flow flow
        , Guideline guideline
        , Button negativeButton
        , Button positiveButton
        , TextView text
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flow = flow;
        this.guideline = guideline;
        this.negativeButton = negativeButton;
        this.positiveButton = positiveButton;
        this.text = text;
    }
    /**
     * Implementations store the data, set the dirty bit and request a rebind.
     */
    public abstract void setBannerData(@Nullable BannerData BannerData);
    @Nullable
    public BannerData getBannerData() {
        return mBannerData;
    }
    @NonNull
    public static ViewBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true the banner is added to root; with false root only supplies layout
        // parameters.
        return androidx.databinding.ViewDataBinding.<ViewBannerBinding>inflateInternal(inflater, R.layout.view_banner, root, attachToRoot, component);
    }
    @NonNull
    public static ViewBannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is used, so the caller must add the returned root view.
        return androidx.databinding.ViewDataBinding.<ViewBannerBinding>inflateInternal(inflater, R.layout.view_banner, null, false, component);
    }
    @NonNull
    public static ViewBannerBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static ViewBannerBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast requires view to be the root of view_banner.
        return (ViewBannerBinding)bind(component, view, R.layout.view_banner);
    }
}
