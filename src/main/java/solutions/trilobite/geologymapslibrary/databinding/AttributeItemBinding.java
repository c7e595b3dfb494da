/*
 * Binds R.layout.attribute_item, a LinearLayout row holding a name text view and a value text
 * view. Both inflate overloads end in bind. bind finds the two text views by id, exposes the root
 * itself as llAttribItem, and throws a NullPointerException naming the first id it cannot find.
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

public final class AttributeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llAttribItem;

  @NonNull
  public final TextView txtAttrName;

  @NonNull
  public final TextView txtAttrVal;

  /**
   * Private so that instances come only from bind with both text views already found; the two
   * TextView parameters must keep the same order as in bind.
   */
  private AttributeItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llAttribItem,
      @NonNull TextView txtAttrName, @NonNull TextView txtAttrVal) {
    this.rootView = rootView;
    this.llAttribItem = llAttribItem;
    this.txtAttrName = txtAttrName;
    this.txtAttrVal = txtAttrVal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttributeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttributeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters suited to
    // parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.attribute_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttributeItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The root is cast rather than searched for, so the layout's root must be a LinearLayout or
      // this line throws ClassCastException.
      LinearLayout llAttribItem = (LinearLayout) rootView;

      id = R.id.txt_attr_name;
      TextView txtAttrName = rootView.findViewById(id);
      if (txtAttrName == null) {
        break missingId;
      }

      id = R.id.txt_attr_val;
      TextView txtAttrVal = rootView.findViewById(id);
      if (txtAttrVal == null) {
        break missingId;
      }

      return new AttributeItemBinding((LinearLayout) rootView, llAttribItem, txtAttrName,
          txtAttrVal);
    }
    // id still holds the lookup that failed; for example, it is R.id.txt_attr_val when the name
    // view exists but the value view does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
