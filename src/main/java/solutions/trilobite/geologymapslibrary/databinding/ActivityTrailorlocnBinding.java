/*
 * Holds direct references to every view in R.layout.activity_trailorlocn that callers need: the
 * colour button, the share and delete buttons with their labels, the title and description
 * editors, and the scrolling attributes-and-photos container. An instance can be obtained only
 * through an inflate overload or bind. Both inflate overloads end in bind, which looks each view
 * up once by id and passes them all to the private constructor, so callers need no further
 * lookups. bind throws a NullPointerException naming the first id it cannot find, so a layout edit
 * that drops or renames an id fails at binding time rather than at first use. The layout's root
 * must be a LinearLayout, because bind casts it and exposes it both through getRoot and as
 * layoutRockDetails.
 */
package solutions.trilobite.geologymapslibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import solutions.trilobite.geologymapslibrary.R;

/**
 * Every field is final and set once in the constructor, and each is non-null because bind
 * constructs an instance only after every lookup succeeds.
 */
public final class ActivityTrailorlocnBinding implements ViewBinding {
  /**
   * Returned by getRoot and is the same object as layoutRockDetails.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnColour;

  @NonNull
  public final ImageButton btnShareCSV1;

  @NonNull
  public final ImageButton btnShareCSV2;

  @NonNull
  public final ImageButton btnShareGEOJSON;

  @NonNull
  public final ImageButton btnShareTrailKML;

  @NonNull
  public final ImageButton btnShareTrailsKML;

  @NonNull
  public final ImageButton btnTrailDelete;

  @NonNull
  public final ImageButton btnTrailsDelete;

  @NonNull
  public final EditText editTrailDescr;

  @NonNull
  public final EditText editTrailTitle;

  /**
   * Not found by id: bind takes the root view itself, so this field and getRoot return the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout layoutRockDetails;

  @NonNull
  public final LinearLayout llAttribsPhotos;

  @NonNull
  public final ScrollView scrollAttribsPhotos;

  @NonNull
  public final TextView txtShareCSV1;

  @NonNull
  public final TextView txtShareCSV2;

  @NonNull
  public final TextView txtShareGEOJSON;

  @NonNull
  public final TextView txtShareTrailKML;

  @NonNull
  public final TextView txtShareTrailsKML;

  @NonNull
  public final TextView txtTrailDelete;

  @NonNull
  public final TextView txtTrailDeletes;

  @NonNull
  public final TextView txtTrailDescr;

  @NonNull
  public final TextView txtTrailShare;

  @NonNull
  public final TextView txtTrailTitle;

  @NonNull
  public final TextView txtTrailsDelete;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null. The argument order in bind must match this list exactly, because many parameters share a
   * type and a swap would still compile.
   */
  private ActivityTrailorlocnBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnColour,
      @NonNull ImageButton btnShareCSV1, @NonNull ImageButton btnShareCSV2,
      @NonNull ImageButton btnShareGEOJSON, @NonNull ImageButton btnShareTrailKML,
      @NonNull ImageButton btnShareTrailsKML, @NonNull ImageButton btnTrailDelete,
      @NonNull ImageButton btnTrailsDelete, @NonNull EditText editTrailDescr,
      @NonNull EditText editTrailTitle, @NonNull LinearLayout layoutRockDetails,
      @NonNull LinearLayout llAttribsPhotos, @NonNull ScrollView scrollAttribsPhotos,
      @NonNull TextView txtShareCSV1, @NonNull TextView txtShareCSV2, @NonNull TextView txtShareGEOJSON,
      @NonNull TextView txtShareTrailKML, @NonNull TextView txtShareTrailsKML,
      @NonNull TextView txtTrailDelete, @NonNull TextView txtTrailDeletes,
      @NonNull TextView txtTrailDescr, @NonNull TextView txtTrailShare,
      @NonNull TextView txtTrailTitle, @NonNull TextView txtTrailsDelete) {
    this.rootView = rootView;
    this.btnColour = btnColour;
    this.btnShareCSV1 = btnShareCSV1;
    this.btnShareCSV2 = btnShareCSV2;
    this.btnShareGEOJSON = btnShareGEOJSON;
    this.btnShareTrailKML = btnShareTrailKML;
    this.btnShareTrailsKML = btnShareTrailsKML;
    this.btnTrailDelete = btnTrailDelete;
    this.btnTrailsDelete = btnTrailsDelete;
    this.editTrailDescr = editTrailDescr;
    this.editTrailTitle = editTrailTitle;
    this.layoutRockDetails = layoutRockDetails;
    this.llAttribsPhotos = llAttribsPhotos;
    this.scrollAttribsPhotos = scrollAttribsPhotos;
    this.txtShareCSV1 = txtShareCSV1;
    this.txtShareCSV2 = txtShareCSV2;
    this.txtShareGEOJSON = txtShareGEOJSON;
    this.txtShareTrailKML = txtShareTrailKML;
    this.txtShareTrailsKML = txtShareTrailsKML;
    this.txtTrailDelete = txtTrailDelete;
    this.txtTrailDeletes = txtTrailDeletes;
    this.txtTrailDescr = txtTrailDescr;
    this.txtTrailShare = txtTrailShare;
    this.txtTrailTitle = txtTrailTitle;
    this.txtTrailsDelete = txtTrailsDelete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root receives no layout parameters from a container. Use the
   * three-argument overload when the root will be placed in a known ViewGroup.
   */
  @NonNull
  public static ActivityTrailorlocnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrailorlocnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's layout
    // parameters for parent's type without attaching it. Inflating with attachToRoot true would
    // return parent itself rather than the layout root, so attaching here instead means bind
    // always receives the layout root.
    View root = inflater.inflate(R.layout.activity_trailorlocn, parent, false);
    // A true attachToParent requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the children up in a fixed order. Any failed lookup breaks out of the labelled block,
   * past the constructor call, while id still holds the id that failed. For example, if
   * txtTrailShare is absent, every earlier lookup succeeds, id equals R.id.txtTrailShare at the
   * break, the later txtTrailTitle and txtTrailsDelete are never searched, and the exception names
   * txtTrailShare.
   */
  @NonNull
  public static ActivityTrailorlocnBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnColour;
      ImageButton btnColour = rootView.findViewById(id);
      if (btnColour == null) {
        break missingId;
      }

      id = R.id.btnShareCSV1;
      ImageButton btnShareCSV1 = rootView.findViewById(id);
      if (btnShareCSV1 == null) {
        break missingId;
      }

      id = R.id.btnShareCSV2;
      ImageButton btnShareCSV2 = rootView.findViewById(id);
      if (btnShareCSV2 == null) {
        break missingId;
      }

      id = R.id.btnShareGEOJSON;
      ImageButton btnShareGEOJSON = rootView.findViewById(id);
      if (btnShareGEOJSON == null) {
        break missingId;
      }

      id = R.id.btnShareTrailKML;
      ImageButton btnShareTrailKML = rootView.findViewById(id);
      if (btnShareTrailKML == null) {
        break missingId;
      }

      id = R.id.btnShareTrailsKML;
      ImageButton btnShareTrailsKML = rootView.findViewById(id);
      if (btnShareTrailsKML == null) {
        break missingId;
      }

      id = R.id.btnTrailDelete;
      ImageButton btnTrailDelete = rootView.findViewById(id);
      if (btnTrailDelete == null) {
        break missingId;
      }

      id = R.id.btnTrailsDelete;
      ImageButton btnTrailsDelete = rootView.findViewById(id);
      if (btnTrailsDelete == null) {
        break missingId;
      }

      id = R.id.editTrailDescr;
      EditText editTrailDescr = rootView.findViewById(id);
      if (editTrailDescr == null) {
        break missingId;
      }

      id = R.id.editTrailTitle;
      EditText editTrailTitle = rootView.findViewById(id);
      if (editTrailTitle == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so a root that is not a LinearLayout throws
      // ClassCastException here instead of producing the missing-view message.
      LinearLayout layoutRockDetails = (LinearLayout) rootView;

      id = R.id.ll_attribs_photos;
      LinearLayout llAttribsPhotos = rootView.findViewById(id);
      if (llAttribsPhotos == null) {
        break missingId;
      }

      id = R.id.scroll_attribs_photos;
      ScrollView scrollAttribsPhotos = rootView.findViewById(id);
      if (scrollAttribsPhotos == null) {
        break missingId;
      }

      id = R.id.txtShareCSV1;
      TextView txtShareCSV1 = rootView.findViewById(id);
      if (txtShareCSV1 == null) {
        break missingId;
      }

      id = R.id.txtShareCSV2;
      TextView txtShareCSV2 = rootView.findViewById(id);
      if (txtShareCSV2 == null) {
        break missingId;
      }

      id = R.id.txtShareGEOJSON;
      TextView txtShareGEOJSON = rootView.findViewById(id);
      if (txtShareGEOJSON == null) {
        break missingId;
      }

      id = R.id.txtShareTrailKML;
      TextView txtShareTrailKML = rootView.findViewById(id);
      if (txtShareTrailKML == null) {
        break missingId;
      }

      id = R.id.txtShareTrailsKML;
      TextView txtShareTrailsKML = rootView.findViewById(id);
      if (txtShareTrailsKML == null) {
        break missingId;
      }

      id = R.id.txtTrailDelete;
      TextView txtTrailDelete = rootView.findViewById(id);
      if (txtTrailDelete == null) {
        break missingId;
      }

      id = R.id.txtTrailDeletes;
      TextView txtTrailDeletes = rootView.findViewById(id);
      if (txtTrailDeletes == null) {
        break missingId;
      }

      id = R.id.txtTrailDescr;
      TextView txtTrailDescr = rootView.findViewById(id);
      if (txtTrailDescr == null) {
        break missingId;
      }

      id = R.id.txtTrailShare;
      TextView txtTrailShare = rootView.findViewById(id);
      if (txtTrailShare == null) {
        break missingId;
      }

      id = R.id.txtTrailTitle;
      TextView txtTrailTitle = rootView.findViewById(id);
      if (txtTrailTitle == null) {
        break missingId;
      }

      id = R.id.txtTrailsDelete;
      TextView txtTrailsDelete = rootView.findViewById(id);
      if (txtTrailsDelete == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so no constructor argument is null.
      return new ActivityTrailorlocnBinding((LinearLayout) rootView, btnColour, btnShareCSV1,
          btnShareCSV2, btnShareGEOJSON, btnShareTrailKML, btnShareTrailsKML, btnTrailDelete,
          btnTrailsDelete, editTrailDescr, editTrailTitle, layoutRockDetails, llAttribsPhotos,
          scrollAttribsPhotos, txtShareCSV1, txtShareCSV2, txtShareGEOJSON, txtShareTrailKML,
          txtShareTrailsKML, txtTrailDelete, txtTrailDeletes, txtTrailDescr, txtTrailShare,
          txtTrailTitle, txtTrailsDelete);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
