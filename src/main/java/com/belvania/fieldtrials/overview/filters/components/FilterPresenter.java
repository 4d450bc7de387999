/*
 * Screen presenter that edits a MeasurementFilterModel on calls from FiltersView and re-renders
 * that view after each change. createView builds the view, binds this presenter and an app bar
 * presenter built on the same router, keeps the view weakly and renders the current settings;
 * before that, refreshView does nothing. A query edit, a match-row tap or a selected-row tap each
 * mutates the shared model, then calls refreshView. Back navigation goes to the router, and
 * saveState passes the model to SiteSelectionCoroutines on a new main scope, with callbacks that
 * return null.
 */
package com.belvania.fieldtrials.overview.filters.components;

import screens.ActionListener;

import kotlinx.coroutines.CoroutineScopeKt;

import siteselection.SiteSelectionCoroutines;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.trial.MeasurementFilterModel;

import com.belvania.fieldtrials.router.ScreenRouter;

import java.lang.ref.WeakReference;

public class FilterPresenter implements ActionListener {
   private ScreenRouter router;
   private MeasurementFilterModel settings;
   private AppBarPresenter filterSource;
   /**
    * Weak so the presenter does not keep the view alive; null until createView runs.
    */
   private WeakReference<FiltersView> viewRef;

   public FilterPresenter(final ScreenRouter router, final MeasurementFilterModel settings) {
      this.router = router;
      this.settings = settings;

      filterSource = new AppBarRouterPresenter(router);
   }

   void navigateBack() {
      router.goBack();
   }

   void setQuery(final String query) {
      // The same term means no write and no render, which also ends the round trip where render
      // sets the field text and the field's watcher calls back here.
      if (query.equals(settings.getSearchTerm()))
         return;
      settings.setSearchTerm(query);
      refreshView();
   }

   void setMinValue(final int index) {
      // Reached from a tap on a match row, with the index into the match entries that FiltersView
      // computed.
      settings.toggleMatch(index);
      refreshView();
   }

   void setMaxValue(final int index) {
      // Reached from a tap on a selected row, with the index into the selected entries.
      settings.removeSelected(index);
      refreshView();
   }

   private void refreshView() {
      final FiltersView view = viewRef == null ? null : viewRef.get();
      if (view != null && settings != null) {
         view.render(settings);
      }
   }

   @Override
   public void close(final boolean loading, final androidx.core.util.Consumer callback) {
      ActionListener.super.close(loading, callback);
   }

   @Override
   public void forEachMapView(final androidx.core.util.Consumer listener) {
      ActionListener.super.forEachMapView(listener);
   }

   @Override
   public void restoreScreen(final ScreenRouter router, final String key, final Bundle args, final Bundle returnArgs, final Runnable onPoppedBack) {
      ActionListener.super.restoreScreen(router, key, args, returnArgs, onPoppedBack);
   }

   @Override
   public void saveState(final Bundle savedInstanceState) {
      SiteSelectionCoroutines.refreshViewModel(CoroutineScopeKt.MainScope(), settings, (list) -> null, (e) -> null);
   }

   @Override
   public void pause() {
      ActionListener.super.pause();
   }

   @Override
   public void resume() {
      ActionListener.super.resume();
   }

   @Override
   public View createView(final Context context) {
      FiltersView view = new FiltersView(context, null);
      view.bind(this, filterSource);
      viewRef = new WeakReference<>(view);
      refreshView();

      return view;
   }
}
