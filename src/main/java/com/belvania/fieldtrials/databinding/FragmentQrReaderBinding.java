/*
 * Abstract data binding for the fragment_qr_reader layout. It exposes the included toolbar's
 * binding, the camera preview, and a protected view model slot that is filled through
 * setViewModel. Every inflate and bind overload funnels into ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with that layout, passing either a given binding component or the default
 * one, and casts the result to this type.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;

import barcode.scan.BarcodeScanViewModel;

public abstract class FragmentQrReaderBinding extends ViewDataBinding {
  /**
   * This field is read by the implementation's executeBindings and written only through
   * setViewModel.
   */
  protected BarcodeScanViewModel mViewModel;

  public final IncToolbarBinding incToolbar;

  public final PreviewView previewView;

  protected FragmentQrReaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IncToolbarBinding incToolbar, PreviewView previewView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.incToolbar = incToolbar;
    this.previewView = previewView;
  }

  public static FragmentQrReaderBinding inflate(LayoutInflater inflater) {
    // The overloads without a component call DataBindingUtil.getDefaultComponent() first, and those taking a component skip it.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentQrReaderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentQrReaderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // attachToRoot is handed to the library unchanged, unlike the view-binding classes here that
    // inflate detached and add the root themselves.
    return (FragmentQrReaderBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_qr_reader, root, attachToRoot, component);
  }

  public static FragmentQrReaderBinding inflate(LayoutInflater inflater,
      Object component) {
    // This matches the four-argument form with no parent and no attach, so the root gets no parent
    // layout params.
    return (FragmentQrReaderBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_qr_reader, null, false, component);
  }

  public static FragmentQrReaderBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentQrReaderBinding bind(View view, Object component) {
    // This binds an already inflated view, which must come from fragment_qr_reader because that
    // layout id is passed.
    return (FragmentQrReaderBinding)ViewDataBinding.bind(component, view, R.layout.fragment_qr_reader);
  }

  /**
   * FragmentQrReaderBindingImpl implements this by storing the view model, setting its dirty bit
   * and requesting a rebind.
   */
  public abstract void setViewModel(BarcodeScanViewModel viewModel);
}
