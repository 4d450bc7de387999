/*
 * Builds the trial-list screen: a toolbar with search, filter and menu actions, a sync status
 * label, an upgrade panel, and a two-page ViewPager2 whose first page lists trials and second
 * lists visits. The view renders state and forwards user actions: taps log an analytics tap event
 * and then call the attached TrialListPresenter. The presenter pushes state back through update,
 * which stores the TrialListData read by both page holders and by their inner adapters at bind
 * time. Page holders register their RecyclerViews in itemLists, so a pager layout listener can
 * size each list to the pager height minus a per-page top offset.
 */
package com.belvania.fieldtrials.triallist;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.User;
import app.media.PreferenceSettings;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.views.OverviewFiltersActionView;
import com.belvania.fieldtrials.overview.views.PictureCancelledWarning;
import com.belvania.fieldtrials.siteselection.SiteRepresentation;
import com.belvania.fieldtrials.synccheck.SyncCheckView;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

public class TrialListView extends FrameLayout implements Toolbar.OnMenuItemClickListener {
    /**
     * Resolved through Koin in the constructor and used by every tap, dialog and page-change
     * handler to log events.
     */
    private final EvriVelAnalyticsInterface analytics;
    private final Toolbar toolbar;
    private final TabLayout tabLayout;
    private final ViewPager2 pager;
    private final TextView syncLastLabel;
    private final View syncButton;
    private final ViewGroup appUpgradePanel;
    /**
     * Null until attach runs. The page-change callback, menu clicks, sync and upgrade buttons and
     * list taps dereference it without a check, so attach must run before those can fire.
     */
    private TrialListPresenter presenter;
    /**
     * Null until the first update. The pager adapter is only created inside update after this is
     * assigned, so page and item binds always see a non-null value.
     */
    private TrialListData data;
    /**
     * Slot 0 holds the trials list and slot 1 the visits list. Each slot is filled by the ByTrial
     * or ByVisit constructor when the pager creates that page, and stays null until then.
     */
    private final RecyclerView[] itemLists = new RecyclerView[2];
    /**
     * Per-page height subtracted from the pager's measured height when sizing the list in
     * itemLists at the same index.
     */
    private final int[] itemSpacingTop = new int[2];
    private final SyncCheckView syncOldUpload;
    private final SyncCheckView syncNewTrials;
    private final SearchView searchView;

    /**
     * Kept so repeated calls to updateMinRequiredVersionDialog do not stack dialogs, and so a
     * showing dialog can be cancelled once the version requirement no longer applies.
     */
    private AlertDialog minRequiredVersionDialog;

    public TrialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.analytics = KoinJavaComponent.<EvriVelAnalyticsInterface>inject(EvriVelAnalyticsInterface.class).getValue();

        // With attachToRoot true the layout is added to this FrameLayout and the returned view is
        // this, so view.findViewById and findViewById search the same tree.
        View view = LayoutInflater.from(context).inflate(R.layout.view_trial_list, this, true);
        toolbar = view.findViewById(R.id.toolbar);
        tabLayout = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        syncLastLabel = view.findViewById(R.id.sync_last_label);
        syncButton = view.findViewById(R.id.sync_button);
        syncButton.setOnClickListener((e) -> onSyncButtonClicked());
        appUpgradePanel = view.findViewById(R.id.app_upgrade_panel);
        View upgradeButton = findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener((e) -> onUpgradeButtonClicked());
        syncOldUpload = findViewById(R.id.sync_old_upload);
        syncNewTrials = findViewById(R.id.sync_new_trials);

        toolbar.setTitle(R.string.title_activity_trial_list);

        User user = FieldTrialsApplication.getCurrentUser();
        if (user != null) {
            toolbar.setSubtitle(user.email);
        }
        // Clearing before inflating leaves only the items from menu_trial_list, whatever the
        // toolbar already declared.
        Menu menu = toolbar.getMenu();
        menu.clear();
        toolbar.inflateMenu(R.menu.menu_trial_list);

        toolbar.setOnMenuItemClickListener(this);

        // The cast assumes the search item's action view is the appcompat SearchView. Its query
        // listener is wired later, in attach.
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        searchView.setQueryHint(context.getString(R.string.search_by_test_subject));
        MenuItem sync = toolbar.getMenu().findItem(R.id.action_toggle_sync);
        // The sync toggle item is hidden on this screen. Syncing goes through the action_sync menu
        // item or the sync button.
        sync.setVisible(false);
        MenuItem filters = toolbar.getMenu().findItem(R.id.open_filters);
        OverviewFiltersActionView filtersButton = (OverviewFiltersActionView) filters.getActionView();
        // The filters action view may be absent, so clicks and the badge count in update are only
        // wired when it exists.
        if (filtersButton != null) {
            filtersButton.setOnClickListener(e -> {
                analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "filters_button", new HashMap<>()));
                if(presenter != null)
                    presenter.onFilters();
            });
        }

        // Each page change is logged as tab_0 or tab_1 and passed to the presenter as the tab
        // index.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "tab_" + position, new HashMap<>()));
                presenter.onTab(position);
            }
        });
        // Runs on every pager layout change and resizes each list that has been created so far.
        // Pages not yet created are skipped and get sized on a later layout pass.
        pager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int index = 0;
            for (RecyclerView items : itemLists) {
                if (items != null) fixHeight(items, itemSpacingTop[index]);
                index++;
            }
        });
    }

    /**
     * Connects the presenter and its two sync-check sub-presenters to the child views. The
     * presenter also becomes the search query listener, so text typed into the toolbar search
     * reaches it directly.
     */
    void attach(TrialListPresenter presenter) {
        this.presenter = presenter;
        syncOldUpload.attach(presenter.oldUploadPresenter);
        syncNewTrials.attach(presenter.newTrialsPresenter);
        searchView.setOnQueryTextListener(presenter);
    }

    void showPictureCancelledWarning() {
        analytics.logEvent(new AnalyticEvents.UserMessageEvent("picture_cancelled_warning_shown", new HashMap<>()));
        // The OK button has no listener, so tapping it only dismisses the dialog. The warning
        // sound plays as the dialog opens.
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.picture_not_saved_app_closed)
            .setPositiveButton(R.string.ok, null)
            .show();
        PictureCancelledWarning.playSound(getContext());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each recognised item logs a tap and delegates to the presenter. Item ids not listed here
        // are ignored.
        if (item.getItemId() == R.id.action_sync) {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "menu_sync_button", new HashMap<>()));
            presenter.onSync();
        } else if (item.getItemId() == R.id.action_send_feedback) {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "menu_send_feedback_button", new HashMap<>()));
            presenter.onSendFeedback();
        } else if (item.getItemId() == R.id.action_settings) {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "menu_settings_button", new HashMap<>()));
            presenter.onSettings();
        } else if (item.getItemId() == R.id.action_read_qr) {
            analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "menu_read_qr_button", new HashMap<>()));
            presenter.onReadQR();
        }
        return false;
    }

    /* package */ void onSyncButtonClicked() {
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "sync_button", new HashMap<>()));
        presenter.onSync();
    }

    /* package */ void onUpgradeButtonClicked() {
        analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "upgrade_button", new HashMap<>()));
        presenter.onUpgrade();
    }

    /**
     * Called by the presenter for every state change. It updates the filter badge, creates the
     * pager on the first call, restores the search query, refreshes the sync label and upgrade
     * panel, then rebinds both pages and the sync-check banners.
     */
    void update(TrialsFilters filters, TrialListData data) {
        this.data = data;
        MenuItem filtersMenuItem = toolbar.getMenu().findItem(R.id.open_filters);
        OverviewFiltersActionView filtersButton = (OverviewFiltersActionView) filtersMenuItem.getActionView();
        if (filtersButton != null) {
            filtersButton.setCount(filters.count());
        }

        // The adapter is created once, on the first update, so pages only bind after data is set.
        // Tab text follows the page position: 0 is trials and 1 is visits.
        if (pager.getAdapter() == null) {
            pager.setAdapter(new PagerAdapter());
            tabLayout.setVisibility(VISIBLE);
            new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
                if (position == 0)
                    tab.setText(R.string.trials);
                else
                    tab.setText(R.string.visits);
            }).attach();
        }
        String searchString = data.searchText;
        // searchText must be non-null here. The query is restored only while the search field is
        // collapsed, so it does not overwrite text the user is typing. submit=false sets the text
        // without submitting it, and clearFocus takes focus off the field.
        if (!searchString.equals("")) {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.search);
            if (searchView.isIconified()) {
                menuItem.expandActionView();
                searchView.setQuery(searchString, false);
                searchView.clearFocus();
            }
        }

        Context context = getContext();
        // While files download, the label shows progress. For example, nDownloaded 3 and
        // nToDownload 10 fill downloading_files with 3 and 10. When nToDownload is 0 or less, the
        // indeterminate text is used instead.
        if (data.downloadingFiles) {
            if (data.nToDownload > 0) {
                syncLastLabel.setText(context.getString(R.string.downloading_files, data.nDownloaded, data.nToDownload));
            } else {
                syncLastLabel.setText(context.getString(R.string.downloading_files_indetermistic));
            }
        } else {
            // Otherwise the label shows the last successful sync as relative time, with a leading
            // space added before it is inserted into the format. A null date selects the
            // never-synced text.
            Date lastTime = PreferenceSettings.getInstance().getSyncLastSuccessful();
            String label;

            if (lastTime != null) {
                label = context.getString(R.string.sync_last_label,
                        " " + DateUtils.getRelativeTimeSpanString(lastTime.getTime()));
            } else {
                label = context.getString(R.string.sync_last_label_never);
            }
            syncLastLabel.setText(label);
        }

        // The panel is visible only when minVersion is non-null and greater than 334. For example,
        // 335 shows it, while 334 or null hides it. updateMinRequiredVersionDialog uses the same
        // threshold.
        ViewUtils.setVisible(appUpgradePanel, data.minVersion != null &&
                data.minVersion.intValue() > 334);
        // Rebinds both pages. Each page's onBindViewHolder calls its holder's update, which in
        // turn refreshes that page's inner list.
        RecyclerView.Adapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        syncOldUpload.update(R.string.there_are_old_observations_to_upload, data.syncOldUpload);
        syncNewTrials.update(R.string.there_are_new_trial_definitions_available, data.syncNewTrials);
    }

    /**
     * Shows a blocking dialog while minVersion is above 334 and removes it once the value drops to
     * 334 or below, or becomes null. A dialog already on screen is left alone, so repeated calls
     * do not create duplicates.
     */
    void updateMinRequiredVersionDialog(Integer minVersion) {
        if (minVersion != null && minVersion.intValue() > 334) {
            if (minRequiredVersionDialog == null || !minRequiredVersionDialog.isShowing()) {
                analytics.logEvent(new AnalyticEvents.UserMessageEvent("min_required_version_dialog_shown", new HashMap<>()));
                minRequiredVersionDialog = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.app_needs_update_warning)
                    .setPositiveButton(R.string.update, null /* set listener later */)
                    .create();
                // The click listener is attached after show because getButton only returns the
                // button once the dialog is shown. Replacing the button's listener this way keeps
                // the dialog open after a tap, unlike a listener passed to the builder, which
                // dismisses it.
                minRequiredVersionDialog.setOnShowListener(
                    (e) -> {
                        minRequiredVersionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            onUpgradeButtonClicked();
                        });
                    }
                );
                minRequiredVersionDialog.show();
            }
        } else {
            // Cancelling and clearing the reference lets a later call build a fresh dialog if the
            // requirement returns.
            if (minRequiredVersionDialog != null && minRequiredVersionDialog.isShowing()) {
                minRequiredVersionDialog.cancel();
                minRequiredVersionDialog = null;
            }
        }
    }

    /**
     * Sets the list height to the pager height minus spacingTop. For example, a 1200 px pager and
     * a 96 px offset give 1104. If the pager is not measured yet (height 0), the work is posted to
     * run after the next layout.
     */
    private void fixHeight(RecyclerView items, int spacingTop) {
        Runnable doFix = () -> {
            LayoutParams layoutParams = (LayoutParams) items.getLayoutParams();
            int expectedHeight = pager.getMeasuredHeight() - spacingTop;
            // Layout params are only reassigned when the height changes. setLayoutParams requests
            // a new layout, which fires the pager layout listener again, so an unconditional
            // assignment would keep relayouting.
            if (layoutParams.height != expectedHeight) {
                layoutParams.height = expectedHeight;
                items.setLayoutParams(layoutParams);
            }
        };
        if (pager.getMeasuredHeight() == 0)
            pager.post(doFix);
        else
            doFix.run();
    }

    /**
     * Halts any fling on the lists that exist. Nothing is done before the pager adapter is set.
     */
    void stopScroll() {
        if (pager.getAdapter() != null) {
            for (RecyclerView items : itemLists) {
                if (items != null)
                    items.stopScroll();
            }
        }
    }

    void scrollToVisitPosition(int position) {
        // Slot 1 is the visits list. The call has no effect until the visits page has been
        // created.
        RecyclerView items = itemLists[1];
        if (items != null)
            items.scrollToPosition(position);
    }

    /**
     * Base for the two pager pages. The pager adapter calls update with the page position on every
     * bind.
     */
    abstract static class PagerVH extends RecyclerView.ViewHolder {
        public PagerVH(View itemView) {
            super(itemView);
        }

        abstract void update(int position);
    }

    /**
     * Always has exactly two pages. The view type equals the position, so page 0 inflates ByTrial
     * and page 1 inflates ByVisit, and the stable id is also the position.
     */
    class PagerAdapter extends RecyclerView.Adapter<PagerVH> {
        PagerAdapter() {
            setHasStableIds(true);
        }

        @Override
        public PagerVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (viewType == 0)
                return new ByTrial(inflater.inflate(R.layout.view_triallist_by_trial, parent, false));
            else
                return new ByVisit(inflater.inflate(R.layout.view_triallist_by_visit, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PagerVH holder, int position) {
            holder.update(position);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Visits page: a list of visits with an exclude-done switch above it. The switch row's height
     * is the top offset for this page's list.
     */
    class ByVisit extends PagerVH {
        private final SwitchCompat excludeDoneSwitch;
        private final RecyclerView items;
        private final TextView message;

        public ByVisit(View itemView) {
            super(itemView);
            excludeDoneSwitch = itemView.findViewById(R.id.exclude_done_switch);
            items = itemView.findViewById(R.id.visit_list);
            message = itemView.findViewById(R.id.message);
            items.addItemDecoration(new DividerItemDecoration(items.getContext(),
                    DividerItemDecoration.VERTICAL));
            items.setAdapter(new VisitListAdapter());
            // Registering the list lets fixHeight size it and lets stopScroll and
            // scrollToVisitPosition reach it.
            itemLists[1] = items;

            // WARNING: this is the gross way to force compute an approximate height for the parent
            // of this toggle. We need that to compute the height of the RecyclerView correctly.
            ((View) excludeDoneSwitch.getParent()).measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The switch row's measured height becomes this page's top offset, so the visit list
            // fills the rest of the pager.
            itemSpacingTop[1] = ((View) excludeDoneSwitch.getParent()).getMeasuredHeight();

            // Each toggle is logged with its checked state and forwarded to the presenter.
            excludeDoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "exclude_done_switch", new HashMap<String, Object>() {{
                    put("checked", isChecked);
                }}));
                presenter.onExcludeDoneChanged(isChecked);
            });
        }

        @Override
        void update(int position) {
            // While visits load, the message shows the loading text and the switch is disabled.
            // When loading ends with no visits, the message shows the empty text. The list is
            // shown only when not loading and at least one visit exists.
            boolean loading = data.isLoading(TrialListData.Tab.VISITS);
            boolean notEmpty = data.byVisit.count() > 0;
            ViewUtils.setVisible(items, !loading && notEmpty);
            ViewUtils.setVisible(message, loading || !notEmpty);
            excludeDoneSwitch.setEnabled(!loading);
            message.setText(loading ? R.string.loading : R.string.visit_list_empty);
            if (notEmpty) {
                RecyclerView.Adapter adapter = items.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    LinearLayoutManager layoutManager = (LinearLayoutManager)items.getLayoutManager();
                    if(layoutManager != null) {
                        // If the list shrank below the first visible row, the list jumps to the
                        // last item. For example, first visible 40 with 12 visits scrolls to 11.
                        if(layoutManager.findFirstVisibleItemPosition() >= data.byVisit.count())
                            layoutManager.scrollToPosition(data.byVisit.count() - 1);
                    }
                }
            }
        }

        class VisitViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set on every bind so the click handler acts on the row currently shown.
             */
            int position;
            View daySeparator;
            View today;
            TextView title;
            TextView date;
            TextView sites;
            TextView missingMeasurements;

            VisitViewHolder(View view) {
                super(view);
                daySeparator = view.findViewById(R.id.day_separator);
                today = view.findViewById(R.id.today);
                title = view.findViewById(R.id.title);
                date = view.findViewById(R.id.date);
                sites = view.findViewById(R.id.sites);
                missingMeasurements = view.findViewById(R.id.missing_measurements);

                // The visit id is looked up inside the try, so if the lookup throws, the tap is
                // still logged (without visit_id) and still forwarded. A null site id means the
                // whole visit was chosen rather than one site.
                view.setOnClickListener(v -> {
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    try {
                        props.put("visit_id", data.byVisit.item(position).sv.id);
                    } catch (Exception ignore) {}
                    analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "visit_clicked", props));
                    presenter.onVisitSelected(position, null);
                });
                // Needed so the ClickableSpans built in onBindViewHolder receive taps on
                // individual site names.
                sites.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Lists visits from data.byVisit. Each row's stable id is its position.
         */
        private class VisitListAdapter extends RecyclerView.Adapter<VisitViewHolder> {
            VisitListAdapter() {
                setHasStableIds(true);
            }

            @Override
            public VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new VisitViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_triallist_by_visit_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull VisitViewHolder holder, int position) {
                holder.position = position;
                // The day separator and today marker appear together, only on rows the data marks
                // as next to collect.
                boolean canCollect = data.byVisit.isNextToCollect(position);
                ViewUtils.setVisible(holder.daySeparator, canCollect);
                ViewUtils.setVisible(holder.today, canCollect);

                ListByVisitData.Item item = data.byVisit.item(position);
                holder.title.setText(String.format(Locale.getDefault(), "%s - %s", item.trialName, item.sv.name));
                holder.date.setText(getContext().getString(R.string.scheduled_for, FormattingUtils.formatDate(item.date)));
                // More than five sites shows a fixed summary. Otherwise, when sv.canAdd(null) is
                // true the names are joined as plain text, and when it is false each name becomes
                // its own tappable link.
                if (item.sites.size() > 5)
                    holder.sites.setText(R.string.more_than_5_sites);
                else if(item.sv.canAdd(null))
                    holder.sites.setText(Joiner.on(", ").join(Iterables.<SiteRepresentation, String>transform(item.sites, (e) -> e.getName())));
                else {
                    SpannableStringBuilder str = new SpannableStringBuilder();
                    // index tracks where the next name starts in the builder. For example, names
                    // A1 and B22 produce spans 0 to 2 and 4 to 7, because the ", " separator adds
                    // 2.
                    int index = 0;
                    for(SiteRepresentation site : item.sites) {
                        if(index > 0) {
                            str.append(", ");
                            index += 2;
                        }
                        str.append(site.getName());
                        str.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "site_clicked", new HashMap<String, Object>() {{
                                    put("visit_id", data.byVisit.item(position).sv.id);
                                    put("site_id", site.getId());
                                }}));
                                // Tapping a site name opens the visit with that site's id, instead
                                // of the null site id used for a tap on the whole row.
                                presenter.onVisitSelected(position, site.getId());
                            }
                        }, index, index + site.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index += site.getName().length();
                    }
                    holder.sites.setText(str);
                }
                ViewUtils.setVisible(holder.date, item.date != null);
                ViewUtils.setVisible(holder.sites, item.sites.size() > 0);
                // With no measurements expected, the fraction is hidden. Otherwise it shows taken
                // over total, on a background chosen by the row's status.
                if(item.totalCount == 0)
                    holder.missingMeasurements.setVisibility(GONE);
                else {
                    holder.missingMeasurements.setVisibility(VISIBLE);
                    holder.missingMeasurements.setText(FormattingUtils.formatFraction(item.takenCount, item.totalCount));
                    holder.missingMeasurements.setBackgroundResource(data.byVisit.status(position).backgroundResource());
                }
            }

            @Override
            public int getItemCount() {
                return data.byVisit.count();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }
    }

    /**
     * Trials page: a list of trials with no header, so its top offset is 0 and the list takes the
     * full pager height.
     */
    class ByTrial extends PagerVH {
        private final RecyclerView items;
        private final TextView message;

        ByTrial(View itemView) {
            super(itemView);
            items = itemView.findViewById(R.id.trial_list);
            message = itemView.findViewById(R.id.message);
            items.addItemDecoration(new DividerItemDecoration(items.getContext(),
                    DividerItemDecoration.VERTICAL));
            items.setAdapter(new TrialListAdapter());
            itemLists[0] = items;
            itemSpacingTop[0] = 0;
        }

        @Override
        void update(int position) {
            // Same loading and empty rules as the visits page, but there is no switch to disable
            // and no scroll clamping.
            boolean loading = data.isLoading(TrialListData.Tab.TRIALS);
            boolean notEmpty = data.byTrial.count() > 0;
            ViewUtils.setVisible(items, !loading && notEmpty);
            ViewUtils.setVisible(message, loading || !notEmpty);
            message.setText(loading ? R.string.loading : R.string.trial_list_empty);

            if (notEmpty) {
                RecyclerView.Adapter adapter = items.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        class TrialViewHolder extends RecyclerView.ViewHolder {
            int position;
            TextView titleLabel;
            TextView subtitleLabel;
            TextView objectiveLabel;
            TextView descriptionLabel;
            TextView cornerLabel;
            TextView missingMeasurements;

            TrialViewHolder(View view) {
                super(view);
                titleLabel = view.findViewById(R.id.title);
                subtitleLabel = view.findViewById(R.id.subtitle);
                objectiveLabel = view.findViewById(R.id.objective);
                descriptionLabel = view.findViewById(R.id.description);
                cornerLabel = view.findViewById(R.id.corner_label);
                missingMeasurements = view.findViewById(R.id.missing_measurements);
                // The click logs the trial id at the bound position, then passes that position to
                // the presenter.
                view.setOnClickListener(v -> {
                    analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_LIST_V1, "trial_clicked", new HashMap<String, Object>() {{
                        put("trial_id", data.byTrial.trial(position).id);
                    }}));
                    presenter.onTrialSelected(position);
                });
            }
        }

        private class TrialListAdapter extends RecyclerView.Adapter<TrialViewHolder> {
            /**
             * The view model gets trials through this lookup. The lookup returns the trial for a
             * position from 0 to count minus 1 and null for any other position.
             */
            private TrialListViewModel viewModel = new TrialListViewModel(position -> {
                if (data.byTrial.count() > position && position >=0) {
                    return data.byTrial.trial(position);
                }
                return null;
            });

            TrialListAdapter() {
                setHasStableIds(true);
            }

            @Override
            public TrialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new TrialViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_triallist_by_trial_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull TrialViewHolder holder, int position) {
                holder.position = position;
                Trial trial = data.byTrial.trial(position);
                String cropLabel = getContext().getString(R.string.crop_label);
                String stageLabel = getContext().getString(R.string.stage_label);
                // A missing crop or stage shows an empty value after its label, because each label
                // is concatenated directly with the name.
                String crop = (trial.crop != null) ? trial.crop.name : "";
                String stage = (trial.stageDim != null) ? trial.stageDim.name : "";
                holder.titleLabel.setText(trial.name);
                holder.subtitleLabel.setText(cropLabel + crop);
                holder.objectiveLabel.setText(stageLabel + stage);
                // Uses the app's own DateUtils, written out in full because
                // android.text.format.DateUtils is imported under the same simple name.
                holder.cornerLabel.setText(com.belvania.fieldtrials.utils.DateUtils.formatDate(trial.scheduledPlantingDate));
                if(data.byTrial.totalCount(position) == 0)
                    holder.missingMeasurements.setVisibility(GONE);
                else {
                    holder.missingMeasurements.setVisibility(VISIBLE);
                    holder.missingMeasurements.setText(FormattingUtils.formatFraction(data.byTrial.takenCount(position), data.byTrial.totalCount(position)));
                }
                // The view model decides per position whether the description row is shown and
                // what text it holds.
                if (!viewModel.isDescriptionVisible(position)) {
                    holder.descriptionLabel.setVisibility(View.GONE);
                } else {
                    holder.descriptionLabel.setVisibility(View.VISIBLE);
                    holder.descriptionLabel.setText(viewModel.getDescriptionText(position));
                }
            }

            @Override
            public int getItemCount() {
                return data.byTrial.count();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }
    }

    /**
     * Builds a dialog from the given data. Each button is added only when its text is non-null,
     * and its callback runs only when one is supplied. A button without a callback still dismisses
     * the dialog when tapped.
     */
    public void showAlertDialog(@NonNull AlertDialogResData alertDialogData) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setTitle(alertDialogData.getTitle())
                .setMessage(alertDialogData.getMessage());

        if (alertDialogData.getNegativeButtonText() != null) {
            dialog.setNegativeButton(alertDialogData.getNegativeButtonText(),
                    (dialogInterface, which) -> { if (alertDialogData.getOnNegativeButtonClicked() != null) alertDialogData.getOnNegativeButtonClicked().invoke(dialogInterface, which); });
        }
        if (alertDialogData.getPositiveButtonText() != null) {
            dialog.setPositiveButton(alertDialogData.getPositiveButtonText(),
                    (dialogInterface, which) -> { if (alertDialogData.getOnPositiveButtonClicked() != null) alertDialogData.getOnPositiveButtonClicked().invoke(dialogInterface, which); });
        }
        dialog.show();
    }
}
