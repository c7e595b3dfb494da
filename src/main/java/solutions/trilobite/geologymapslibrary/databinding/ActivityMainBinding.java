/*
 * Holds typed references to the views of the activity_main layout, whose root is a
 * ConstraintLayout. Either inflate overload builds the tree and passes it to bind, which can also
 * wrap a tree inflated elsewhere. bind looks up twenty children by id one after another, takes the
 * root itself by cast, and builds the holder through one private constructor. The first missing id
 * stops binding with a NullPointerException carrying that id's resource name. Nothing is returned
 * in that case, so every public field of a returned binding refers to a view.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.MapScaleBar;
import solutions.trilobite.geologymapslibrary.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value of getRoot; constraintLayout refers to the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnLocation;

  @NonNull
  public final ImageButton btnMyLocation;

  @NonNull
  public final ImageButton btnNavBack;

  @NonNull
  public final ImageButton btnSpeak;

  @NonNull
  public final ImageButton btnZoomIn;

  @NonNull
  public final ImageButton btnZoomOut;

  /**
   * Not found by id: bind fills this with the root itself, so changing it is the same as changing
   * getRoot().
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final EditText editSearch;

  @NonNull
  public final Spinner geojsonSpinner;

  @NonNull
  public final ImageButton imgSearch;

  @NonNull
  public final Spinner layersSpinner;

  /**
   * Unlike constraintLayout, this is a child found under its own id linearLayout2, not the root.
   */
  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final LinearLayout llSearch;

  /**
   * Declared as MapScaleBar, so the view under scaleBar in the layout must be of that class, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MapScaleBar scaleBar;

  @NonNull
  public final SeekBar seekTrans;

  @NonNull
  public final ImageButton showTrail;

  @NonNull
  public final Spinner spnMenu;

  @NonNull
  public final Spinner transSpinner;

  @NonNull
  public final TextView txtTrilobite;

  /**
   * Private, so bind is the only way to create an instance. Parameters are positional and six of
   * them are ImageButtons, so swapping two arguments in the call from bind still compiles but
   * binds the wrong views.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnLocation,
      @NonNull ImageButton btnMyLocation, @NonNull ImageButton btnNavBack,
      @NonNull ImageButton btnSpeak, @NonNull ImageButton btnZoomIn,
      @NonNull ImageButton btnZoomOut, @NonNull ConstraintLayout constraintLayout,
      @NonNull Button downloadButton, @NonNull EditText editSearch,
      @NonNull Spinner geojsonSpinner, @NonNull ImageButton imgSearch,
      @NonNull Spinner layersSpinner, @NonNull LinearLayout linearLayout2,
      @NonNull LinearLayout llButtons, @NonNull LinearLayout llSearch,
      @NonNull MapScaleBar scaleBar, @NonNull SeekBar seekTrans, @NonNull ImageButton showTrail,
      @NonNull Spinner spnMenu, @NonNull Spinner transSpinner, @NonNull TextView txtTrilobite) {
    this.rootView = rootView;
    this.btnLocation = btnLocation;
    this.btnMyLocation = btnMyLocation;
    this.btnNavBack = btnNavBack;
    this.btnSpeak = btnSpeak;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.constraintLayout = constraintLayout;
    this.downloadButton = downloadButton;
    this.editSearch = editSearch;
    this.geojsonSpinner = geojsonSpinner;
    this.imgSearch = imgSearch;
    this.layersSpinner = layersSpinner;
    this.linearLayout2 = linearLayout2;
    this.llButtons = llButtons;
    this.llSearch = llSearch;
    this.scaleBar = scaleBar;
    this.seekTrans = seekTrans;
    this.showTrail = showTrail;
    this.spnMenu = spnMenu;
    this.transSpinner = transSpinner;
    this.txtTrilobite = txtTrilobite;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_* attributes get no layout params from a
    // container; the caller must add getRoot() to one itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, because attaching inside inflate would
    // make it return the parent rather than the layout root that bind casts.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise addView is called on
      // null and throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order, and the block is left at the first miss. For example, if
      // btnSpeak and txtTrilobite are both absent, only btnSpeak is reported.
      id = R.id.btnLocation;
      ImageButton btnLocation = rootView.findViewById(id);
      if (btnLocation == null) {
        break missingId;
      }

      id = R.id.btnMyLocation;
      ImageButton btnMyLocation = rootView.findViewById(id);
      if (btnMyLocation == null) {
        break missingId;
      }

      id = R.id.btnNavBack;
      ImageButton btnNavBack = rootView.findViewById(id);
      if (btnNavBack == null) {
        break missingId;
      }

      id = R.id.btnSpeak;
      ImageButton btnSpeak = rootView.findViewById(id);
      if (btnSpeak == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      ImageButton btnZoomIn = rootView.findViewById(id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      ImageButton btnZoomOut = rootView.findViewById(id);
      if (btnZoomOut == null) {
        break missingId;
      }

      // The root is cast directly; a root that is not a ConstraintLayout throws ClassCastException
      // here instead of the missing-id error.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.downloadButton;
      Button downloadButton = rootView.findViewById(id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.edit_search;
      EditText editSearch = rootView.findViewById(id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.geojson_spinner;
      Spinner geojsonSpinner = rootView.findViewById(id);
      if (geojsonSpinner == null) {
        break missingId;
      }

      id = R.id.img_search;
      ImageButton imgSearch = rootView.findViewById(id);
      if (imgSearch == null) {
        break missingId;
      }

      id = R.id.layers_spinner;
      Spinner layersSpinner = rootView.findViewById(id);
      if (layersSpinner == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = rootView.findViewById(id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.ll_buttons;
      LinearLayout llButtons = rootView.findViewById(id);
      if (llButtons == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = rootView.findViewById(id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.scaleBar;
      // The generic findViewById result is cast to MapScaleBar on assignment, so a differently
      // typed view with this id fails here rather than being reported as missing.
      MapScaleBar scaleBar = rootView.findViewById(id);
      if (scaleBar == null) {
        break missingId;
      }

      id = R.id.seekTrans;
      SeekBar seekTrans = rootView.findViewById(id);
      if (seekTrans == null) {
        break missingId;
      }

      id = R.id.showTrail;
      ImageButton showTrail = rootView.findViewById(id);
      if (showTrail == null) {
        break missingId;
      }

      id = R.id.spnMenu;
      Spinner spnMenu = rootView.findViewById(id);
      if (spnMenu == null) {
        break missingId;
      }

      id = R.id.trans_spinner;
      Spinner transSpinner = rootView.findViewById(id);
      if (transSpinner == null) {
        break missingId;
      }

      id = R.id.txtTrilobite;
      TextView txtTrilobite = rootView.findViewById(id);
      if (txtTrilobite == null) {
        break missingId;
      }

      // The order of these arguments must follow the constructor's parameters exactly; rootView
      // and constraintLayout are the same object.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnLocation, btnMyLocation,
          btnNavBack, btnSpeak, btnZoomIn, btnZoomOut, constraintLayout, downloadButton,
          editSearch, geojsonSpinner, imgSearch, layersSpinner, linearLayout2, llButtons,
          llSearch, scaleBar, seekTrans, showTrail, spnMenu, transSpinner, txtTrilobite);
    }
    // getResourceName gives the full package:type/entry name of the missing id. An id these
    // resources do not know would raise Resources.NotFoundException instead of this
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
