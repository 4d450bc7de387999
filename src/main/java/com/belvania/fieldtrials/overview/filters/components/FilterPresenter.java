package com.belvania.fieldtrials.overview.filters.components;

import presenters.ActionListener;
import presenters.PresenterHelper;

import scopes.ScopeFactory;

import siteselection.SiteSelectionCoroutines;

import navigation.AppBarPresenter;
import navigation.FilterModel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.trial.MeasurementFilterModel;

import com.belvania.fieldtrials.router.ScreenRouter;

import java.lang.ref.WeakReference;

/**
 * Holds the filter settings and re-renders the FiltersView after each change.
 */
public class FilterPresenter implements ActionListener {
   private ScreenRouter router;
   private MeasurementFilterModel settings;
   private AppBarPresenter filterSource;
   /**
    * Held weakly so the presenter does not keep a discarded view alive; refreshView skips
    * rendering once it is cleared.
    */
   private WeakReference<FiltersView> viewRef;

   public FilterPresenter(final ScreenRouter router, final MeasurementFilterModel settings) {
      this.router = router;
      this.settings = settings;

      filterSource = new FilterModel(router);
   }

   void navigateBack() {
      router.goBack();
   }

   void setQuery(final String query) {
      // Stops the loop where render's setText fires the view's watcher, which calls back into
      // setQuery with the same text.
      if (query.equals(settings.getSearchTerm()))
         return;
      settings.setSearchTerm(query);
      refreshView();
   }

   /**
    * FiltersView calls this for rows in the match section.
    */
   void setMinValue(final int index) {
      settings.toggleMatch(index);
      refreshView();
   }

   /**
    * FiltersView calls this for rows in the selected section.
    */
   void setMaxValue(final int index) {
      settings.uncheckMatch(index);
      refreshView();
   }

   private void refreshView() {
      final FiltersView view = viewRef == null ? null : viewRef.get();
      if (view != null && settings != null) {
         view.render(settings);
      }
   }

   @Override
   public void setLoading(final boolean loading, final function.Consumer2 callback) {
      PresenterHelper.setLoading(this, loading, callback);
   }

   @Override
   public void setResultListener(final function.Consumer2 listener) {
      PresenterHelper.setResultListener(this, listener);
   }

   @Override
   public void onPush(final ScreenRouter router, final String key, final Bundle args, final Bundle returnArgs, final Runnable onPoppedBack) {
      PresenterHelper.onPush(this, router, key, args, returnArgs, onPoppedBack);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // The result and error callbacks ignore their argument.
      SiteSelectionCoroutines.refreshViewModel(ScopeFactory.create(), settings, (list) -> null, (e) -> null);
   }

   @Override
   public void onPause() {
      PresenterHelper.onPause(this);
   }

   @Override
   public void onDestroy() {
      PresenterHelper.onDestroy(this);
   }

   @Override
   public View createView(final Context context) {
      FiltersView view = new FiltersView(context, null);
      view.bind(this, filterSource);
      // Must be set before refreshView, or the first render is skipped.
      viewRef = new WeakReference<>(view);
      // Render right away so the new view shows the current settings.
      refreshView();

      return view;
   }
}
