/*
 * Binds the views of the photo_item layout to typed fields, so callers can reach a photo entry's
 * three image buttons and six text views without repeated lookups. Both inflate overloads end in
 * bind, which finds every child by resource ID, casts the root to LinearLayout and passes all ten
 * views to the private constructor. A missing child makes bind throw a NullPointerException that
 * names the resource, so an instance exists only when all nine children were found.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

public final class PhotoItemBinding implements ViewBinding {
    /**
     * Held privately and exposed through getRoot, which the ViewBinding interface requires.
     */
    private final LinearLayout rootView;

    public final ImageButton imgGoto;

    public final ImageButton imgOpenInNew;

    public final ImageButton imgPhoto;

    public final TextView txtPhotoCaption;

    public final TextView txtPhotoCopyright;

    public final TextView txtPhotoCredit;

    public final TextView txtPhotoLocation;

    public final TextView txtPhotoTitle;

    public final TextView txtPhotoUrl;

    /**
     * Private, so instances come only from bind, after every child view has been checked non-null.
     */
    private PhotoItemBinding(LinearLayout rootView, ImageButton imgGoto, ImageButton imgOpenInNew,
            ImageButton imgPhoto, TextView txtPhotoCaption, TextView txtPhotoCopyright,
            TextView txtPhotoCredit, TextView txtPhotoLocation, TextView txtPhotoTitle,
            TextView txtPhotoUrl) {
        this.rootView = rootView;
        this.imgGoto = imgGoto;
        this.imgOpenInNew = imgOpenInNew;
        this.imgPhoto = imgPhoto;
        this.txtPhotoCaption = txtPhotoCaption;
        this.txtPhotoCopyright = txtPhotoCopyright;
        this.txtPhotoCredit = txtPhotoCredit;
        this.txtPhotoLocation = txtPhotoLocation;
        this.txtPhotoTitle = txtPhotoTitle;
        this.txtPhotoUrl = txtPhotoUrl;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotoItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotoItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from the
        // parent while still returning the inflated root itself; attaching happens separately
        // below, so with attachToParent true the parent must be non-null.
        View root = inflater.inflate(R.layout.photo_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotoItemBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one breaks out to the error below.
        int id;
        missingId: {
            id = R.id.img_goto;
            ImageButton imgGoto = rootView.findViewById(id);
            if (imgGoto == null) {
                break missingId;
            }

            id = R.id.img_open_in_new;
            ImageButton imgOpenInNew = rootView.findViewById(id);
            if (imgOpenInNew == null) {
                break missingId;
            }

            id = R.id.img_photo;
            ImageButton imgPhoto = rootView.findViewById(id);
            if (imgPhoto == null) {
                break missingId;
            }

            id = R.id.txt_photo_caption;
            TextView txtPhotoCaption = rootView.findViewById(id);
            if (txtPhotoCaption == null) {
                break missingId;
            }

            id = R.id.txt_photo_copyright;
            TextView txtPhotoCopyright = rootView.findViewById(id);
            if (txtPhotoCopyright == null) {
                break missingId;
            }

            id = R.id.txt_photo_credit;
            TextView txtPhotoCredit = rootView.findViewById(id);
            if (txtPhotoCredit == null) {
                break missingId;
            }

            id = R.id.txt_photo_location;
            TextView txtPhotoLocation = rootView.findViewById(id);
            if (txtPhotoLocation == null) {
                break missingId;
            }

            id = R.id.txt_photo_title;
            TextView txtPhotoTitle = rootView.findViewById(id);
            if (txtPhotoTitle == null) {
                break missingId;
            }

            id = R.id.txt_photo_url;
            TextView txtPhotoUrl = rootView.findViewById(id);
            if (txtPhotoUrl == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a LinearLayout; any other root type fails here
            // with a ClassCastException.
            return new PhotoItemBinding((LinearLayout) rootView, imgGoto, imgOpenInNew, imgPhoto,
                    txtPhotoCaption, txtPhotoCopyright, txtPhotoCredit, txtPhotoLocation,
                    txtPhotoTitle, txtPhotoUrl);
        }
        // getResourceName turns the ID assigned just before the break into its package:type/entry
        // name, so the message identifies which child the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
