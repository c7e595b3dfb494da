/*
 * Holds typed references to the views of the activity_subscription layout, whose root is a
 * LinearLayout. The inflate overloads create the tree and pass it to bind. bind finds two buttons,
 * a LinearLayout, a ScrollView and a TextView by id, takes the root itself by cast, and builds the
 * holder in one constructor call. If any id is absent, bind throws a NullPointerException naming
 * it and returns nothing.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value of getRoot; layoutSubscription refers to the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnManageSub;

  @NonNull
  public final Button btnSubscribe;

  /**
   * Filled from the root in bind rather than found by id.
   */
  @NonNull
  public final LinearLayout layoutSubscription;

  @NonNull
  public final LinearLayout llAppFeatures;

  @NonNull
  public final ScrollView scrollSubscription;

  @NonNull
  public final TextView txtSubscrHeading;

  private ActivitySubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnManageSub, @NonNull Button btnSubscribe,
      @NonNull LinearLayout layoutSubscription, @NonNull LinearLayout llAppFeatures,
      @NonNull ScrollView scrollSubscription, @NonNull TextView txtSubscrHeading) {
    this.rootView = rootView;
    this.btnManageSub = btnManageSub;
    this.btnSubscribe = btnSubscribe;
    this.layoutSubscription = layoutSubscription;
    this.llAppFeatures = llAppFeatures;
    this.scrollSubscription = scrollSubscription;
    this.txtSubscrHeading = txtSubscrHeading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that inflate returns the layout root; the parent, when
    // non-null, only supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnManageSub;
      Button btnManageSub = rootView.findViewById(id);
      if (btnManageSub == null) {
        break missingId;
      }

      id = R.id.btnSubscribe;
      Button btnSubscribe = rootView.findViewById(id);
      if (btnSubscribe == null) {
        break missingId;
      }

      // A root of any class other than LinearLayout throws ClassCastException here, after both
      // buttons have already been found.
      LinearLayout layoutSubscription = (LinearLayout) rootView;

      id = R.id.ll_app_features;
      LinearLayout llAppFeatures = rootView.findViewById(id);
      if (llAppFeatures == null) {
        break missingId;
      }

      id = R.id.scroll_subscription;
      ScrollView scrollSubscription = rootView.findViewById(id);
      if (scrollSubscription == null) {
        break missingId;
      }

      // This is the last lookup, so its id is reported only when every earlier view was found.
      id = R.id.txt_subscr_heading;
      TextView txtSubscrHeading = rootView.findViewById(id);
      if (txtSubscrHeading == null) {
        break missingId;
      }

      return new ActivitySubscriptionBinding((LinearLayout) rootView, btnManageSub, btnSubscribe,
          layoutSubscription, llAppFeatures, scrollSubscription, txtSubscrHeading);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    // An id these resources do not contain throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
