/*
 * Holds typed references to the views of the activity_disclaimer layout so callers reach them
 * without repeated lookups. Both inflate overloads build the view tree and pass it to bind, which
 * can also be called on a tree inflated elsewhere. bind looks up each child by id, takes the root
 * by cast and fills the final fields in one constructor call. The first child it cannot find ends
 * binding with a NullPointerException, so no partly filled instance is ever returned.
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

public final class ActivityDisclaimerBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as layoutDisclaimer.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnDisagree;

  @NonNull
  public final LinearLayout layoutDisclaimer;

  @NonNull
  public final ScrollView scrollDisclaimer;

  @NonNull
  public final TextView txtDisclaimer;

  private ActivityDisclaimerBinding(@NonNull LinearLayout rootView, @NonNull Button btnAccept,
      @NonNull Button btnDisagree, @NonNull LinearLayout layoutDisclaimer,
      @NonNull ScrollView scrollDisclaimer, @NonNull TextView txtDisclaimer) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnDisagree = btnDisagree;
    this.layoutDisclaimer = layoutDisclaimer;
    this.scrollDisclaimer = scrollDisclaimer;
    this.txtDisclaimer = txtDisclaimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than the
    // parent; the parent, when given, only supplies layout params, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_disclaimer, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDisclaimerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnAccept;
      Button btnAccept = rootView.findViewById(id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnDisagree;
      Button btnDisagree = rootView.findViewById(id);
      if (btnDisagree == null) {
        break missingId;
      }

      // The root is this view, so it is taken by cast rather than by id; a root that is not a
      // LinearLayout throws ClassCastException.
      LinearLayout layoutDisclaimer = (LinearLayout) rootView;

      id = R.id.scroll_disclaimer;
      ScrollView scrollDisclaimer = rootView.findViewById(id);
      if (scrollDisclaimer == null) {
        break missingId;
      }

      id = R.id.txtDisclaimer;
      TextView txtDisclaimer = rootView.findViewById(id);
      if (txtDisclaimer == null) {
        break missingId;
      }

      return new ActivityDisclaimerBinding((LinearLayout) rootView, btnAccept, btnDisagree,
          layoutDisclaimer, scrollDisclaimer, txtDisclaimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
