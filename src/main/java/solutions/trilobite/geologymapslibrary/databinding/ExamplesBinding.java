/*
 * Binds R.layout.examples, a LinearLayout root holding one text view. Both inflate overloads end
 * in bind, which exposes the root itself as llAttribItem and finds the text view by id. bind
 * throws a NullPointerException naming txt_example if that view is absent.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class ExamplesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llAttribItem;

  @NonNull
  public final TextView txtExample;

  private ExamplesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llAttribItem,
      @NonNull TextView txtExample) {
    this.rootView = rootView;
    this.llAttribItem = llAttribItem;
    this.txtExample = txtExample;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExamplesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExamplesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters suited to
    // parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.examples, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExamplesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The root is cast rather than searched for, before any lookup, so a root that is not a
      // LinearLayout throws ClassCastException even when txt_example exists.
      LinearLayout llAttribItem = (LinearLayout) rootView;

      id = R.id.txt_example;
      TextView txtExample = rootView.findViewById(id);
      if (txtExample == null) {
        break missingId;
      }

      return new ExamplesBinding((LinearLayout) rootView, llAttribItem, txtExample);
    }
    // txt_example is the only id searched, so it is always the id named when this path is reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
