/*
 * Resolves a layout resource id, plus the tag on an inflated root view, to the generated binding
 * class for that layout, for the layouts present in the lookups. INTERNAL_LAYOUT_ID_LOOKUP turns a
 * resource id into a small local number, and getDataBinder switches on that number. The tag string
 * then picks the layout version to bind. getLayoutId works the other way, from tag to resource id,
 * and convertBrIdToString names the bindable ids. collectDependencies returns the base adapters
 * mapper as the one mapper this one depends on.
 */
package com.belvania.fieldtrials;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

// Kept out of the build for now, and so left out of the lookups below (the lines stay, commented):
// ActivitySelectiveSyncBindingImpl (no screen inflates activity_selective_sync, and it reads members
// app/sync/ui/SyncSettingsViewModel does not have).
import com.belvania.fieldtrials.databinding.ActivityQrreaderBindingImpl;
// import com.belvania.fieldtrials.databinding.ActivitySelectiveSyncBindingImpl;
import com.belvania.fieldtrials.databinding.FragmentQrReaderBindingImpl;
import com.belvania.fieldtrials.databinding.FragmentSendFeedbackBindingImpl;
import com.belvania.fieldtrials.databinding.IncToolbarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps layout resource ids to their generated binding classes. Only the layouts below are
 * handled here (activity_qrreader, fragment_qr_reader, fragment_send_feedback and inc_toolbar while activity_selective_sync is kept out); collectDependencies
 * supplies the library base adapters mapper as well.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean "not handled here".
   */
  private static final int LAYOUT_ACTIVITYQRREADER = 1;

  private static final int LAYOUT_ACTIVITYSELECTIVESYNC = 2;

  private static final int LAYOUT_FRAGMENTQRREADER = 3;

  private static final int LAYOUT_FRAGMENTSENDFEEDBACK = 4;

  private static final int LAYOUT_INCTOOLBAR = 5;

  /**
   * Keys are R.layout resource ids and values are the local numbers above; the table is sized for
   * five entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belvania.fieldtrials.R.layout.activity_qrreader, LAYOUT_ACTIVITYQRREADER);
    // INTERNAL_LAYOUT_ID_LOOKUP.put(com.belvania.fieldtrials.R.layout.activity_selective_sync, LAYOUT_ACTIVITYSELECTIVESYNC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belvania.fieldtrials.R.layout.fragment_qr_reader, LAYOUT_FRAGMENTQRREADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belvania.fieldtrials.R.layout.fragment_send_feedback, LAYOUT_FRAGMENTSENDFEEDBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belvania.fieldtrials.R.layout.inc_toolbar, LAYOUT_INCTOOLBAR);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id not in the table yields 0, which skips the switch and reaches the final null, for
    // example for a layout this mapper does not know.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Each generated root view carries a tag naming its layout and version, and the tag decides
      // which binding class is built.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYQRREADER: {
          // A tag that is not the expected string throws instead of binding the view with a class
          // built for another layout.
          if ("layout/activity_qrreader_0".equals(tag)) {
            return new ActivityQrreaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_qrreader is invalid. Received: " + tag);
        }
        // case  LAYOUT_ACTIVITYSELECTIVESYNC: {
        //   if ("layout/activity_selective_sync_0".equals(tag)) {
        //     return new ActivitySelectiveSyncBindingImpl(component, view);
        //   }
        //   throw new IllegalArgumentException("The tag for activity_selective_sync is invalid. Received: " + tag);
        // }
        case  LAYOUT_FRAGMENTQRREADER: {
          if ("layout/fragment_qr_reader_0".equals(tag)) {
            return new FragmentQrReaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_qr_reader is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSENDFEEDBACK: {
          if ("layout/fragment_send_feedback_0".equals(tag)) {
            return new FragmentSendFeedbackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_send_feedback is invalid. Received: " + tag);
        }
        case  LAYOUT_INCTOOLBAR: {
          if ("layout/inc_toolbar_0".equals(tag)) {
            return new IncToolbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for inc_toolbar is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller this mapper has no binding for the id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array has no root view whose tag could be read.
    if(views == null || views.length == 0) {
      return null;
    }
    // For a known layout a first view without a tag still throws; otherwise this overload always
    // ends in null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same answer as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // The nested holder class is initialized on first use, so the tag map is only built the first
    // time a tag is looked up.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0 and 1, as SparseArray.get does for a missing key.
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerBrLookup {
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(2);

    static {
      // Id 0 stands for all properties and id 1 for the viewModel variable.
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The keys are the same tag strings that getDataBinder checks, so a tag that binds there also
     * maps back to its resource id here.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/activity_qrreader_0", com.belvania.fieldtrials.R.layout.activity_qrreader);
      sKeys.put("layout/fragment_qr_reader_0", com.belvania.fieldtrials.R.layout.fragment_qr_reader);
      sKeys.put("layout/fragment_send_feedback_0", com.belvania.fieldtrials.R.layout.fragment_send_feedback);
      sKeys.put("layout/inc_toolbar_0", com.belvania.fieldtrials.R.layout.inc_toolbar);
    }
  }
}
