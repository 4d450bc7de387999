package app.location.ui;

import F2.a_2;

import app.chart.SiteNameAndLocationModel;

import app.messages.android.LruCache2;

import app.trial.FormViewModel;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.views.widgets.MapViewController;

import Qe.v_2;

import u6.c_2;
import u6.g_2;

/**
 * Map screen that shows the chosen point and the model's hint sites. Tapping the map sets the
 * point.
 */
public class SiteLocationMapView extends FrameLayout {
    SiteLocationMapPresenter presenter;
    private final MapViewController mapWrapper;

    public SiteLocationMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        View.inflate(context, 2131493135, this);
        // A fixed id lets the framework save and restore this view's state.
        setId(2131297055);
        Toolbar toolbar = (Toolbar) findViewById(2131297186);
        toolbar.setTitle(2131821355);
        toolbar.setNavigationIcon(2131165387);
        toolbar.setNavigationOnClickListener(view2 -> onBackClicked(view2));
        this.mapWrapper = new MapViewController((MapView) findViewById(2131296743));
        // The tap listener is registered only once the map is ready.
        this.mapWrapper.readyState.whenReady(() -> requestMapLocation());
        findViewById(2131297008).setOnClickListener(view2 -> onLocateClicked(view2));
    }

    private void onBackClicked(View view) {
        this.presenter.openSettings();
    }

    private void onMapTapped(LatLng latLng) {
        SiteLocationMapPresenter siteLocationMapPresenter = this.presenter;
        // Taps that arrive before a presenter is set are ignored.
        if (siteLocationMapPresenter != null) {
            siteLocationMapPresenter.setSelectedPoint(latLng.latitude, latLng.longitude);
        }
    }

    private void requestMapLocation() {
        this.mapWrapper.map.k(latLng -> onMapTapped(latLng));
    }

    private void onLocateClicked(View view) {
        this.presenter.openSettings();
    }

    private void renderMap(FormViewModel formViewModel) {
        this.mapWrapper.map.c();
        v_2 value = formViewModel.getCoordinatesFlow().getValue();
        Double d = null;
        Double valueOf = value != null ? (Double) value.a() : null;
        if (value != null) {
            d = (Double) value.b();
        }
        // The chosen point is drawn only when both coordinates are present.
        if (!(valueOf == null || d == null)) {
            LatLng latLng = LruCache2.Converter.toLatLng(valueOf, d);
            this.mapWrapper.map.e(s6.b_2.b(latLng, 18.0f));
            this.mapWrapper.map.a(new g_2().P(latLng).s(true));
        }
        for (SiteNameAndLocationModel siteNameAndLocationModel : formViewModel.getHints()) {
            LatLng latLng2 = LruCache2.Converter.toLatLng(siteNameAndLocationModel.getLatitude(), siteNameAndLocationModel.getLongitude());
            // Hints for which toLatLng returns null are skipped.
            if (latLng2 != null) {
                this.mapWrapper.map.a(new g_2().P(latLng2).s(false).Q(siteNameAndLocationModel.getName()).J(c_2.a(2131165378)));
            }
        }
    }

    void setPresenter(SiteLocationMapPresenter siteLocationMapPresenter) {
        this.presenter = siteLocationMapPresenter;
    }

    void reportPosition(a_2 consumer) {
        consumer.accept(this.mapWrapper.mapView);
    }

    void scheduleRender(FormViewModel formViewModel) {
        // Rendering is deferred through readyState, so the map is not used before it is ready.
        this.mapWrapper.readyState.whenReady(() -> renderMap(formViewModel));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // The map controller takes its own state from the parcel first and passes the rest to the
        // superclass. onSaveInstanceState wraps them in the reverse order.
        super.onRestoreInstanceState(this.mapWrapper.restoreState(parcelable));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return this.mapWrapper.saveState(super.onSaveInstanceState());
    }
}
