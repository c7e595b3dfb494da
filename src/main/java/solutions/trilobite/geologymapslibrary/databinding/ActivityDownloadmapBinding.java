/*
 * Holds typed references to the views of the activity_downloadmap layout, whose root is a
 * ConstraintLayout. inflate builds the tree and hands it to bind. bind resolves ten children by id
 * in a fixed order and takes the root itself by cast, then passes all of them to the private
 * constructor. Binding either returns a fully filled instance or throws, naming the first id that
 * was not found. The fields are final, so a new binding is needed for each inflated tree.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.NiceSpinner;
import solutions.trilobite.geologymapslibrary.R;

public final class ActivityDownloadmapBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; layoutDownloadmap holds the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final ImageView imgDownloadmap;

  @NonNull
  public final ImageButton imgStop;

  @NonNull
  public final ConstraintLayout layoutDownloadmap;

  @NonNull
  public final LinearLayout llFinish;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final ProgressBar prgDownload;

  /**
   * Typed as NiceSpinner, so the view under spn_storage must be that class. findViewById's generic
   * result is cast on assignment, and any other view class there throws ClassCastException in
   * bind.
   */
  @NonNull
  public final NiceSpinner spnStorage;

  @NonNull
  public final TextView txtBePatient;

  @NonNull
  public final TextView txtMapname;

  @NonNull
  public final TextView txtProgress;

  private ActivityDownloadmapBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnClose,
      @NonNull ImageView imgDownloadmap, @NonNull ImageButton imgStop,
      @NonNull ConstraintLayout layoutDownloadmap, @NonNull LinearLayout llFinish,
      @NonNull LinearLayout llProgress, @NonNull ProgressBar prgDownload,
      @NonNull NiceSpinner spnStorage, @NonNull TextView txtBePatient, @NonNull TextView txtMapname,
      @NonNull TextView txtProgress) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.imgDownloadmap = imgDownloadmap;
    this.imgStop = imgStop;
    this.layoutDownloadmap = layoutDownloadmap;
    this.llFinish = llFinish;
    this.llProgress = llProgress;
    this.prgDownload = prgDownload;
    this.spnStorage = spnStorage;
    this.txtBePatient = txtBePatient;
    this.txtMapname = txtMapname;
    this.txtProgress = txtProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadmapBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's own layout_* attributes are not turned into layout params
    // until the caller adds the root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadmapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout root that bind expects, not
    // the parent.
    View root = inflater.inflate(R.layout.activity_downloadmap, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadmapBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The order of these lookups decides which id the error names: if both img_stop and
      // txt_progress are absent, the message reports img_stop, because the block is left at the
      // first miss.
      id = R.id.btn_close;
      Button btnClose = rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.img_downloadmap;
      ImageView imgDownloadmap = rootView.findViewById(id);
      if (imgDownloadmap == null) {
        break missingId;
      }

      id = R.id.img_stop;
      ImageButton imgStop = rootView.findViewById(id);
      if (imgStop == null) {
        break missingId;
      }

      // The root is not looked up by id; a root of any class other than ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout layoutDownloadmap = (ConstraintLayout) rootView;

      id = R.id.ll_finish;
      LinearLayout llFinish = rootView.findViewById(id);
      if (llFinish == null) {
        break missingId;
      }

      id = R.id.ll_progress;
      LinearLayout llProgress = rootView.findViewById(id);
      if (llProgress == null) {
        break missingId;
      }

      id = R.id.prg_download;
      ProgressBar prgDownload = rootView.findViewById(id);
      if (prgDownload == null) {
        break missingId;
      }

      id = R.id.spn_storage;
      NiceSpinner spnStorage = rootView.findViewById(id);
      if (spnStorage == null) {
        break missingId;
      }

      id = R.id.txt_be_patient;
      TextView txtBePatient = rootView.findViewById(id);
      if (txtBePatient == null) {
        break missingId;
      }

      id = R.id.txt_mapname;
      TextView txtMapname = rootView.findViewById(id);
      if (txtMapname == null) {
        break missingId;
      }

      id = R.id.txt_progress;
      TextView txtProgress = rootView.findViewById(id);
      if (txtProgress == null) {
        break missingId;
      }

      // Arguments are matched to the constructor by position. rootView and layoutDownloadmap are
      // passed as the same object.
      return new ActivityDownloadmapBinding((ConstraintLayout) rootView, btnClose, imgDownloadmap,
          imgStop, layoutDownloadmap, llFinish, llProgress, prgDownload, spnStorage, txtBePatient,
          txtMapname, txtProgress);
    }
    // getResourceName returns the full package:type/entry name, which makes the message readable.
    // An id unknown to these resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
