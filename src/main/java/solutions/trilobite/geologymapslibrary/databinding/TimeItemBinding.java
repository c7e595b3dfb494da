/*
 * Binds the time_item layout, whose root LinearLayout holds an image button and two text views.
 * bind looks up those three children by ID and throws on the first missing one. The root is
 * exposed twice, through getRoot and as llTimeItem.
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

public final class TimeItemBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageButton btnTimePdf;

    /**
     * Same object as rootView: bind takes it from the root instead of searching, so it can never
     * be reported missing.
     */
    public final LinearLayout llTimeItem;

    public final TextView txtTime;

    public final TextView txtTimeDesc;

    private TimeItemBinding(LinearLayout rootView, ImageButton btnTimePdf, LinearLayout llTimeItem,
            TextView txtTime, TextView txtTimeDesc) {
        this.rootView = rootView;
        this.btnTimePdf = btnTimePdf;
        this.llTimeItem = llTimeItem;
        this.txtTime = txtTime;
        this.txtTimeDesc = txtTimeDesc;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TimeItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets default layout params and stays detached until a
        // caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TimeItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.time_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TimeItemBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one breaks out to the error below.
        int id;
        missingId: {
            id = R.id.btn_time_pdf;
            ImageButton btnTimePdf = rootView.findViewById(id);
            if (btnTimePdf == null) {
                break missingId;
            }

            // No lookup is done here: the root is cast directly, so this step cannot break to the
            // error, and a root that is not a LinearLayout throws ClassCastException instead.
            LinearLayout llTimeItem = (LinearLayout) rootView;

            id = R.id.txt_time;
            TextView txtTime = rootView.findViewById(id);
            if (txtTime == null) {
                break missingId;
            }

            id = R.id.txt_time_desc;
            TextView txtTimeDesc = rootView.findViewById(id);
            if (txtTimeDesc == null) {
                break missingId;
            }

            return new TimeItemBinding((LinearLayout) rootView, btnTimePdf, llTimeItem, txtTime,
                    txtTimeDesc);
        }
        // id still holds the last ID assigned, which is the one whose lookup came back null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
