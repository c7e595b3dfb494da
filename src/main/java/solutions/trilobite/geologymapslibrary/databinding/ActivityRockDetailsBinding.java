/*
 * Binds the activity_rock_details layout. The LinearLayout root holds three required children
 * found by id: two LinearLayouts and a ScrollView. inflate builds the tree and passes it to bind,
 * which returns a filled holder or throws a NullPointerException naming the first id it could not
 * find.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class ActivityRockDetailsBinding implements ViewBinding {
  /**
   * Root returned by getRoot; layoutRockDetails holds the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set from the root by cast in bind, not from a lookup by id.
   */
  @NonNull
  public final LinearLayout layoutRockDetails;

  @NonNull
  public final LinearLayout llAttribsPhotos;

  @NonNull
  public final LinearLayout llTimes;

  @NonNull
  public final ScrollView scrollAttribsPhotos;

  private ActivityRockDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutRockDetails, @NonNull LinearLayout llAttribsPhotos,
      @NonNull LinearLayout llTimes, @NonNull ScrollView scrollAttribsPhotos) {
    this.rootView = rootView;
    this.layoutRockDetails = layoutRockDetails;
    this.llAttribsPhotos = llAttribsPhotos;
    this.llTimes = llTimes;
    this.scrollAttribsPhotos = scrollAttribsPhotos;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRockDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRockDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_rock_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRockDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The cast comes before any id is assigned, so a root that is not a LinearLayout fails with
      // ClassCastException and never reaches the missing-id message. id is still assigned before
      // every break, as the later use requires.
      LinearLayout layoutRockDetails = (LinearLayout) rootView;

      // The id is stored first so that a failed lookup leaves it in place for the message built
      // after the block.
      id = R.id.ll_attribs_photos;
      LinearLayout llAttribsPhotos = rootView.findViewById(id);
      if (llAttribsPhotos == null) {
        break missingId;
      }

      id = R.id.ll_times;
      LinearLayout llTimes = rootView.findViewById(id);
      if (llTimes == null) {
        break missingId;
      }

      id = R.id.scroll_attribs_photos;
      ScrollView scrollAttribsPhotos = rootView.findViewById(id);
      if (scrollAttribsPhotos == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as layoutRockDetails; the remaining
      // arguments follow the constructor's parameter order.
      return new ActivityRockDetailsBinding((LinearLayout) rootView, layoutRockDetails,
          llAttribsPhotos, llTimes, scrollAttribsPhotos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
