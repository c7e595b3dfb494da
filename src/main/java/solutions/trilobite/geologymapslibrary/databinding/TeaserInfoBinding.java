/*
 * Wraps the teaser_info layout, holding an image view, three TextViews and one TextViewUbuntu in
 * final fields. Callers inflate or bind once and then read the fields. Inflate always routes
 * through bind, which checks the five children in a fixed order and throws on the first one that
 * is absent. The root must be a LinearLayout, and getRoot returns it.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;
import solutions.trilobite.geologymapslibrary.TextViewUbuntu;

public final class TeaserInfoBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView icTeaser;

    public final TextView txtNumPhotos;

    public final TextView txtTeaserMoreInfo;

    /**
     * Typed as the custom TextViewUbuntu rather than TextView, so callers get that class's members
     * directly.
     */
    public final TextViewUbuntu txtTeaserSnippet;

    public final TextView txtTeaserTitle;

    private TeaserInfoBinding(LinearLayout rootView, ImageView icTeaser, TextView txtNumPhotos,
            TextView txtTeaserMoreInfo, TextViewUbuntu txtTeaserSnippet, TextView txtTeaserTitle) {
        this.rootView = rootView;
        this.icTeaser = icTeaser;
        this.txtNumPhotos = txtNumPhotos;
        this.txtTeaserMoreInfo = txtTeaserMoreInfo;
        this.txtTeaserSnippet = txtTeaserSnippet;
        this.txtTeaserTitle = txtTeaserTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TeaserInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflating with a null parent and no attach, leaving placement of the
        // returned root to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TeaserInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching keeps the parent's layout params on the root;
        // when attachToParent is true the view is added afterwards, so parent may not be null
        // then.
        View root = inflater.inflate(R.layout.teaser_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TeaserInfoBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one breaks out to the error below.
        int id;
        missingId: {
            id = R.id.ic_teaser;
            ImageView icTeaser = rootView.findViewById(id);
            if (icTeaser == null) {
                break missingId;
            }

            id = R.id.txt_num_photos;
            TextView txtNumPhotos = rootView.findViewById(id);
            if (txtNumPhotos == null) {
                break missingId;
            }

            id = R.id.txt_teaser_more_info;
            TextView txtTeaserMoreInfo = rootView.findViewById(id);
            if (txtTeaserMoreInfo == null) {
                break missingId;
            }

            id = R.id.txt_teaser_snippet;
            // The result is assigned to a TextViewUbuntu, so the view with this ID must be of that
            // class; a plain TextView there would fail with a ClassCastException rather than the
            // missing-view error.
            TextViewUbuntu txtTeaserSnippet = rootView.findViewById(id);
            if (txtTeaserSnippet == null) {
                break missingId;
            }

            id = R.id.txt_teaser_title;
            TextView txtTeaserTitle = rootView.findViewById(id);
            if (txtTeaserTitle == null) {
                break missingId;
            }

            return new TeaserInfoBinding((LinearLayout) rootView, icTeaser, txtNumPhotos,
                    txtTeaserMoreInfo, txtTeaserSnippet, txtTeaserTitle);
        }
        // Reached only by a break, so id holds the ID whose lookup returned null; for example, if
        // txt_num_photos is absent, ic_teaser was found and the message names txt_num_photos.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
