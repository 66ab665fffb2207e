/*
 * Maps layout resource ids and view tags to binding classes for five layouts. A layout id is first
 * translated through INTERNAL_LAYOUT_ID_LOOKUP to a local constant from 1 to 5. The view's tag is
 * then checked against the exact expected string before the matching binding class is built.
 * InnerLayoutIdLookup holds the reverse mapping from tag to layout id, InnerBrLookup maps variable
 * ids back to names, and collectDependencies hands back one more mapper to consult.
 */
package com.youdao.u_course;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.youdao.u_course.databinding.ActivityDefaultWebViewBindingImpl;
import com.youdao.u_course.databinding.ActivityKadaWebViewBindingImpl;
import com.youdao.u_course.databinding.ActivityQrLoginBindingImpl;
import com.youdao.u_course.databinding.DialogAlertImageBindingImpl;
import com.youdao.u_course.databinding.DialogKadaPlayerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for an unknown key, so 0 can only
   * mean a layout this mapper does not handle.
   */
  private static final int LAYOUT_ACTIVITYDEFAULTWEBVIEW = 1;

  private static final int LAYOUT_ACTIVITYKADAWEBVIEW = 2;

  private static final int LAYOUT_ACTIVITYQRLOGIN = 3;

  private static final int LAYOUT_DIALOGALERTIMAGE = 4;

  private static final int LAYOUT_DIALOGKADAPLAYER = 5;

  /**
   * Capacity 5 matches the five layouts put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_default_web_view, LAYOUT_ACTIVITYDEFAULTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_kada_web_view, LAYOUT_ACTIVITYKADAWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_qr_login, LAYOUT_ACTIVITYQRLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_alert_image, LAYOUT_DIALOGALERTIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_kada_player, LAYOUT_DIALOGKADAPLAYER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.activity_qr_login yields 3, while any layout id not registered above
    // yields 0 and falls through to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A tag is required to confirm the view came from the expected layout, so a missing tag
      // throws instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDEFAULTWEBVIEW: {
          // Only this exact string is accepted; a tag belonging to any other layout reaches the
          // throw below.
          if ("layout/activity_default_web_view_0".equals(tag)) {
            return new ActivityDefaultWebViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_default_web_view is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYKADAWEBVIEW: {
          if ("layout/activity_kada_web_view_0".equals(tag)) {
            return new ActivityKadaWebViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_kada_web_view is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYQRLOGIN: {
          if ("layout/activity_qr_login_0".equals(tag)) {
            return new ActivityQrLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_qr_login is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGALERTIMAGE: {
          if ("layout/dialog_alert_image_0".equals(tag)) {
            return new DialogAlertImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_alert_image is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGKADAPLAYER: {
          if ("layout/dialog_kada_player_0".equals(tag)) {
            return new DialogKadaPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_kada_player is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the lookup table, since every case of the switch
    // either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // For a known layout this only checks that the first view carries a tag; no binding is built
    // here, so the result is null unless that check throws.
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
    // Unknown tags also give 0, matching the 0-means-unknown rule used for layout ids; e.g.
    // "layout/dialog_alert_image_0" returns R.layout.dialog_alert_image.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, giving "_all"; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Listing the base-adapters mapper lets the data binding framework fall back to it for layouts
    // and ids this mapper does not know.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/activity_default_web_view_0", com.youdao.u_course.R.layout.activity_default_web_view);
      sKeys.put("layout/activity_kada_web_view_0", com.youdao.u_course.R.layout.activity_kada_web_view);
      sKeys.put("layout/activity_qr_login_0", com.youdao.u_course.R.layout.activity_qr_login);
      sKeys.put("layout/dialog_alert_image_0", com.youdao.u_course.R.layout.dialog_alert_image);
      sKeys.put("layout/dialog_kada_player_0", com.youdao.u_course.R.layout.dialog_kada_player);
    }
  }
}
