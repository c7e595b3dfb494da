/*
 * Binds the activity_downloadslist layout, whose ConstraintLayout root holds one required
 * ListView. inflate builds the tree and passes it to bind, which finds the list by id or throws a
 * NullPointerException naming the missing id.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class ActivityDownloadslistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView downloadsList;

  private ActivityDownloadslistBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView downloadsList) {
    this.rootView = rootView;
    this.downloadsList = downloadsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadslistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadslistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_downloadslist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadslistBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that, after the break, it still holds the id
    // that was not found for the error message.
    int id;
    missingId: {
      id = R.id.downloadsList;
      ListView downloadsList = rootView.findViewById(id);
      if (downloadsList == null) {
        break missingId;
      }

      // The root is taken by cast and must be a ConstraintLayout, or this line throws
      // ClassCastException.
      return new ActivityDownloadslistBinding((ConstraintLayout) rootView, downloadsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
