/*
 * Gives typed access to the title_description layout: a root LinearLayout with two text views,
 * txtTitle and txtDescr. bind casts the root, then finds txt_descr before txt_title, so if both
 * are absent the error names txt_descr.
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

public final class TitleDescriptionBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Refers to the same LinearLayout as rootView; both are assigned from the single cast in bind.
     */
    public final LinearLayout llTitleDescr;

    public final TextView txtDescr;

    public final TextView txtTitle;

    private TitleDescriptionBinding(LinearLayout rootView, LinearLayout llTitleDescr,
            TextView txtDescr, TextView txtTitle) {
        this.rootView = rootView;
        this.llTitleDescr = llTitleDescr;
        this.txtDescr = txtDescr;
        this.txtTitle = txtTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TitleDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflating with a null parent and no attach, so the caller places the
        // returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TitleDescriptionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.title_description, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TitleDescriptionBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one breaks out to the error below.
        int id;
        missingId: {
            // The cast comes first and is not guarded by a break, so a root of another type throws
            // ClassCastException before any child is checked.
            LinearLayout llTitleDescr = (LinearLayout) rootView;

            id = R.id.txt_descr;
            TextView txtDescr = rootView.findViewById(id);
            if (txtDescr == null) {
                break missingId;
            }

            id = R.id.txt_title;
            TextView txtTitle = rootView.findViewById(id);
            if (txtTitle == null) {
                break missingId;
            }

            return new TitleDescriptionBinding((LinearLayout) rootView, llTitleDescr, txtDescr, txtTitle);
        }
        // Only reachable through a break, which always follows an assignment to id, so id is
        // defined here and names the missing child.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
