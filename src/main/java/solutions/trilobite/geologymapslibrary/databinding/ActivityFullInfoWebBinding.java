/*
 * Binds the activity_full_info_web layout: a LinearLayout root with one required WebView under
 * web_full_info. inflate creates the tree and calls bind, which returns the holder or throws a
 * NullPointerException naming the missing id.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class ActivityFullInfoWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView webFullInfo;

  private ActivityFullInfoWebBinding(@NonNull LinearLayout rootView,
      @NonNull WebView webFullInfo) {
    this.rootView = rootView;
    this.webFullInfo = webFullInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullInfoWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullInfoWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_full_info_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullInfoWebBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is stored before the lookup so that, if the lookup fails, the throw after the block
      // reports web_full_info by name.
      id = R.id.web_full_info;
      WebView webFullInfo = rootView.findViewById(id);
      if (webFullInfo == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here even when the WebView is
      // present.
      return new ActivityFullInfoWebBinding((LinearLayout) rootView, webFullInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
