/*
 * Holds the form state for creating a site in a trial and turns it into database rows. load
 * fetches countries, then loadEntities reads the tenant flags and fills the option lists before
 * the finish callback runs. The presenter calls the setters as the user edits, and each setter
 * revalidates the affected fields into the package-visible error strings. save revalidates
 * everything, reports progress through its callback, and writes the dimension, the site, its
 * permissions and its plot links.
 */
package com.belvania.fieldtrials.createsite;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel;
import com.elberix.evrivel.quicktrialscore.models.CountryModel;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.Customer;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Partner;
import com.belvania.fieldtrials.backend.db.models.Site;
import com.belvania.fieldtrials.createsite.model.NamedSite;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.SelectionOption;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Data layer for create site.
 */
class CreateSiteData {
    private final SitePermissionHandlerInterface sitePermissionHandler;
    private final EvriVelAnalyticsInterface analytics;
    private final ResourceProviderInterface resourceProvider;
    private final CountryViewModel countryViewModel;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * While true and no name is stored, getName derives a name from the customer and location;
     * setName turns it off, and choosing a customer or location turns it back on.
     */
    private boolean autoName = true;
    private String name = "";
    private String customerId;
    private String countryId;
    private Double lat;
    private Double lng;
    private String sourceSiteId;
    private String trialId;
    private boolean hasLocation;
    private boolean isCountryMandatory;
    private String siteDmId;

    /**
     * An empty string means valid; each error stays null until its validate method first runs.
     */
    String nameError;
    String locationError;
    String sourceSiteError;
    String countryError;
    /**
     * True from the start of a passing save until its writes complete; the view disables inputs
     * and the presenter refuses to leave while it is set.
     */
    boolean saving;

    /**
     * Filled by loadEntities; the presenter maps spinner positions straight into these lists.
     */
    List<SelectionOption> partnerOptions = new ArrayList<>();
    List<SelectionOption> customerOptions = new ArrayList<>();
    List<SelectionOption> countryOptions = new ArrayList<>();
    List<SourceSiteOption> sourceSiteOptions = new ArrayList<>();
    String partnerId;
    private List<NamedSite> otherSites;

    /**
     * Instantiates a new Create site data.
     */
    CreateSiteData(
            SitePermissionHandlerInterface sitePermissionHandler,
            EvriVelAnalyticsInterface analytics,
            ResourceProviderInterface resourceProvider,
            CountryViewModel countryViewModel,
            String trialId
    ) {
        this.sitePermissionHandler = sitePermissionHandler;
        this.analytics = analytics;
        this.resourceProvider = resourceProvider;
        this.countryViewModel = countryViewModel;
        this.trialId = trialId;
    }

    /**
     * Countries load on the io scheduler, and onFinish runs only after loadEntities. If loading
     * countries fails, the error is logged and entities load without countries.
     */
    void load(Runnable onFinish) {
        Disposable disposable = CountryHelper.INSTANCE
                .loadCountries(countryViewModel)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        r -> loadEntities(r, onFinish),
                        e -> {
                            analytics.logEvent(new AnalyticEvents.ErrorEvent("load_countries_error", new HashMap<String, Object>() {{
                                put("reason", e.getMessage());
                            }}));
                            loadEntities(new ArrayList<>(), onFinish);
                        }
                );
        disposables.add(disposable);
    }

    private void loadEntities(List<CountryModel> countries, Runnable onDone) {
        Dao.trial.runThrowing(() -> {
            // Reset first so a tenant table with no rows leaves both flags off.
            hasLocation = false;
            isCountryMandatory = false;

            for (String[] row : Dao.dm.queryRaw("SELECT siteHasLocation, isCountryAndRegionMandatoryForSite FROM tenant LIMIT 1")) {
                // Stored as integers, and any value above zero counts as true, e.g. "1" gives true
                // and "0" gives false.
                hasLocation = Integer.parseInt(row[0], 10) > 0;
                isCountryMandatory = Integer.parseInt(row[1], 10) > 0;
            }
            // If several rows match, the last one wins; if none match, siteDmId stays null.
            for (String[] row : Dao.dm.queryRaw("SELECT _id FROM dimensionmeta WHERE slug = ?", "site")) {
                siteDmId = row[0];
            }
            partnerOptions = SelectionOption.fromQuery("SELECT _id, name FROM partner ORDER BY 2, 1");
            customerOptions = SelectionOption.fromQuery("SELECT _id, name FROM customer ORDER BY 2, 1");

            String selectString = resourceProvider.getString(R.string.select);

            // The first entry is a placeholder with a null id, so this list is never empty and has
            // more than one entry only once a country has loaded.
            countryOptions.add(new SelectionOption(null, selectString));
            for (CountryModel country : countries) {
                countryOptions.add(new SelectionOption(String.valueOf(country.getId()), country.getName()));
            }
            // Source site options and other located sites both come from the trial's master
            // dataset.
            String masterId = Dao.dataset.getMasterId(trialId);
            sourceSiteOptions = SourceSiteOption.Companion.fromQuery(
                    selectString,
                    new String[]{masterId}
            );

            // Keeps only sites whose latitude and longitude are both set, as named points for
            // getOtherSites.
            otherSites = NamedSite.Companion.fromQuery(
                    "SELECT    d.name,   s.lat,   s.lng FROM     datasetdimensionmeta ddm     JOIN ddmlimitto l ON l.datasetDimensionMeta_id = ddm._id     JOIN site s ON s.dimension_id = l.dimension_id     JOIN dimension d ON d._id = s.dimension_id WHERE     ddm.dataset_id = ?     AND s.lat IS NOT NULL     AND s.lng IS NOT NULL",
                    new String[]{masterId}
            );
        }, onDone);
    }

    boolean hasLocation() {
        return hasLocation;
    }

    String getName() {
        // Example: with no stored name, customer "North Farm", lat 51.23456 and lng 4.56789 give
        // "North Farm - 51.235 4.568" in a locale with a dot decimal separator; without a location
        // the result is just "North Farm". A typed name still wins after autoName is set again.
        String name = this.name;
        if (autoName && TextUtils.isEmpty(name) && customerId != null) {
            // Iterables.find throws NoSuchElementException if customerId is not among the loaded
            // options.
            SelectionOption customerOption = Iterables.find(customerOptions, o -> Objects.equal(o.id, customerId));
            name = customerOption.name;

            if (lat != null && lng != null) {
                name = String.format(
                        Locale.getDefault(),
                        "%s - %.3f %.3f",
                        name,
                        lat,
                        lng
                );
            }
        }
        return name;
    }

    void setName(String name) {
        this.name = name;
        autoName = false;
        validateName();
    }

    String getCustomerId() {
        return customerId;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
        autoName = true;
        validateName();
    }

    String getCountryId() {
        return countryId;
    }

    void setCountryId(String countryId) {
        this.countryId = countryId;
        validateCountry();
    }

    Double getLat() {
        return lat;
    }

    Double getLng() {
        return lng;
    }

    List<NamedSite> getOtherSites() {
        return otherSites;
    }

    void setLocation(Double locationLat, Double locationLng) {
        lat = locationLat;
        lng = locationLng;
        autoName = true;
        validateName();
        validateLocation();
    }

    String getSourceSiteId() {
        return sourceSiteId;
    }

    void setSourceSiteId(String sourceSiteId, Integer countryId) {
        this.sourceSiteId = sourceSiteId;
        if (countryId != null) {
            // A source site's country overrides the current choice; a null country leaves the
            // choice as it was.
            this.countryId = countryId.toString();
        }
        validateSourceSite();
        validateCountry();
    }

    private void validateName() {
        Context context = FieldTrialsApplication.getInstance();
        this.nameError = "";
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            nameError = context.getString(R.string.this_field_is_required);
        } else if (name.length() > 191) {
            nameError = context.getString(R.string.name_too_long);
        }
    }

    private void validateCountry() {
        Context context = FieldTrialsApplication.getInstance();
        // Enforced only when the tenant marks country as mandatory; otherwise the error is
        // cleared.
        this.countryError = isCountryMandatory && TextUtils.isEmpty(countryId)
                ? context.getString(R.string.this_field_is_required)
                : "";
    }

    private void validateSourceSite() {
        Context context = FieldTrialsApplication.getInstance();
        if (sourceSiteId == null) {
            sourceSiteError = context.getString(R.string.this_field_is_required);
        } else {
            sourceSiteError = "";
        }
    }

    private void validateLocation() {
        Context context = FieldTrialsApplication.getInstance();
        // Location is required only when the tenant enables site locations.
        if (hasLocation && (lat == null || lng == null)) {
            locationError = context.getString(R.string.this_field_is_required);
        } else {
            locationError = "";
        }
    }

    void save(Consumer<Boolean> callback) {
        // Every field is revalidated, because fields the user never touched have not been
        // validated yet.
        validateName();
        validateSourceSite();
        validateCountry();
        validateLocation();
        if (
                !TextUtils.isEmpty(nameError)
                        || !TextUtils.isEmpty(sourceSiteError)
                        || !TextUtils.isEmpty(locationError)
                        || !TextUtils.isEmpty(countryError)
        ) {
            // Reporting false with nothing saved tells the presenter to redraw and show the
            // errors.
            callback.accept(false);
            return;
        }
        saving = true;
        // Reported as not finished so the presenter redraws in the saving state before the writes
        // start.
        callback.accept(false);
        Dao.trial.runThrowing(
                () -> {
                    Dimension target = Dao.dimension.createDraft(getName(), siteDmId);
                    Dao.dimension.create(target);

                    Site source = new Site();
                    // Only the id is set; this object serves as a reference to the source site.
                    source.id = sourceSiteId;

                    Site site = new Site();
                    // The site row reuses its dimension's id.
                    site.id = target.id;
                    site.dimension = target;
                    site.partner = partnerId == null ? null : new Partner(partnerId);
                    site.customer = customerId == null ? null : new Customer(customerId);
                    site.source = source;
                    site.lat = lat;
                    site.lng = lng;
                    site.countryId = countryId == null ? null : Integer.parseInt(countryId);
                    Dao.site.create(site);
                    // Permissions are copied only after the new site row exists.
                    sitePermissionHandler.copyPermissions(source, site);

                    Dao.dimension.addToPlotDDMInTrial(target, trialId);
                    Dao.plot.addSitePlots(trialId, sourceSiteId, target.id);
                },
                () -> {
                    // Runs after the writes; saving is cleared before the callback so the
                    // presenter allows leaving when it goes back.
                    saving = false;
                    callback.accept(true);
                }
        );
    }
}
