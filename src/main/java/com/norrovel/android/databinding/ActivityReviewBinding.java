/*
 * Turns the activity_review layout into fifteen typed view references plus the LinearLayout root.
 * inflate builds the views and hands the root to bind. bind resolves each child by ID in a fixed
 * order and calls the private constructor only once every lookup has returned a view, so fields
 * are never null on a built instance. When a lookup fails, the ID of that first missing view is
 * turned into its resource name and thrown inside a NullPointerException.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;

/**
 * The constructor is private and every field is final, so the set of views cannot change after
 * bind returns.
 */
public final class ActivityReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialAutoCompleteTextView compareBranch;

  @NonNull
  public final TextInputLayout compareBranchLayout;

  @NonNull
  public final LinearLayout fileNavigator;

  @NonNull
  public final RecyclerView navigatorList;

  @NonNull
  public final TextView navigatorSummary;

  @NonNull
  public final TextView navigatorTitle;

  /**
   * Typed as LinearProgressIndicator. If the view with this ID is a different widget, the
   * assignment in bind throws ClassCastException instead of reporting a missing view.
   */
  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final LinearLayout reviewControls;

  @NonNull
  public final RecyclerView reviewList;

  /**
   * The group and its three mode buttons are bound as separate fields. bind checks only that each
   * ID exists, not which button is checked or whether the buttons sit inside the group.
   */
  @NonNull
  public final MaterialButtonToggleGroup reviewMode;

  @NonNull
  public final MaterialButton reviewModeBranch;

  @NonNull
  public final MaterialButton reviewModeFiles;

  @NonNull
  public final MaterialButton reviewModeWorking;

  @NonNull
  public final TextView reviewStatus;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityReviewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialAutoCompleteTextView compareBranch,
      @NonNull TextInputLayout compareBranchLayout, @NonNull LinearLayout fileNavigator,
      @NonNull RecyclerView navigatorList, @NonNull TextView navigatorSummary,
      @NonNull TextView navigatorTitle, @NonNull LinearProgressIndicator progress,
      @NonNull LinearLayout reviewControls, @NonNull RecyclerView reviewList,
      @NonNull MaterialButtonToggleGroup reviewMode, @NonNull MaterialButton reviewModeBranch,
      @NonNull MaterialButton reviewModeFiles, @NonNull MaterialButton reviewModeWorking,
      @NonNull TextView reviewStatus, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.compareBranch = compareBranch;
    this.compareBranchLayout = compareBranchLayout;
    this.fileNavigator = fileNavigator;
    this.navigatorList = navigatorList;
    this.navigatorSummary = navigatorSummary;
    this.navigatorTitle = navigatorTitle;
    this.progress = progress;
    this.reviewControls = reviewControls;
    this.reviewList = reviewList;
    this.reviewMode = reviewMode;
    this.reviewModeBranch = reviewModeBranch;
    this.reviewModeFiles = reviewModeFiles;
    this.reviewModeWorking = reviewModeWorking;
    this.reviewStatus = reviewStatus;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is created detached, and its XML layout parameters are not applied
   * from any container.
   */
  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters during inflation. Attaching is left
    // to addView, so the binding always wraps the layout's own root.
    View root = inflater.inflate(R.layout.activity_review, parent, false);
    // attachToParent set to true with a null parent throws on this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before looking it up. A null result breaks out with id still holding
    // that ID, so the earliest missing view in this order is the one reported, even if later views
    // are missing too.
    missingId: {
      id = R.id.compareBranch;
      MaterialAutoCompleteTextView compareBranch = ViewBindings.findChildViewById(rootView, id);
      if (compareBranch == null) {
        break missingId;
      }

      id = R.id.compareBranchLayout;
      TextInputLayout compareBranchLayout = ViewBindings.findChildViewById(rootView, id);
      if (compareBranchLayout == null) {
        break missingId;
      }

      id = R.id.fileNavigator;
      LinearLayout fileNavigator = ViewBindings.findChildViewById(rootView, id);
      if (fileNavigator == null) {
        break missingId;
      }

      id = R.id.navigatorList;
      RecyclerView navigatorList = ViewBindings.findChildViewById(rootView, id);
      if (navigatorList == null) {
        break missingId;
      }

      id = R.id.navigatorSummary;
      TextView navigatorSummary = ViewBindings.findChildViewById(rootView, id);
      if (navigatorSummary == null) {
        break missingId;
      }

      id = R.id.navigatorTitle;
      TextView navigatorTitle = ViewBindings.findChildViewById(rootView, id);
      if (navigatorTitle == null) {
        break missingId;
      }

      id = R.id.progress;
      // The lookup result is cast to the declared local type on assignment, which is where a
      // widget type that does not match the layout would fail.
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reviewControls;
      LinearLayout reviewControls = ViewBindings.findChildViewById(rootView, id);
      if (reviewControls == null) {
        break missingId;
      }

      id = R.id.reviewList;
      RecyclerView reviewList = ViewBindings.findChildViewById(rootView, id);
      if (reviewList == null) {
        break missingId;
      }

      id = R.id.reviewMode;
      MaterialButtonToggleGroup reviewMode = ViewBindings.findChildViewById(rootView, id);
      if (reviewMode == null) {
        break missingId;
      }

      id = R.id.reviewModeBranch;
      MaterialButton reviewModeBranch = ViewBindings.findChildViewById(rootView, id);
      if (reviewModeBranch == null) {
        break missingId;
      }

      id = R.id.reviewModeFiles;
      MaterialButton reviewModeFiles = ViewBindings.findChildViewById(rootView, id);
      if (reviewModeFiles == null) {
        break missingId;
      }

      id = R.id.reviewModeWorking;
      MaterialButton reviewModeWorking = ViewBindings.findChildViewById(rootView, id);
      if (reviewModeWorking == null) {
        break missingId;
      }

      id = R.id.reviewStatus;
      TextView reviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (reviewStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast also requires the inflated root
      // to be a LinearLayout.
      return new ActivityReviewBinding((LinearLayout) rootView, compareBranch, compareBranchLayout,
          fileNavigator, navigatorList, navigatorSummary, navigatorTitle, progress, reviewControls,
          reviewList, reviewMode, reviewModeBranch, reviewModeFiles, reviewModeWorking, reviewStatus,
          toolbar);
    }
    // For example, with reviewStatus missing, id is R.id.reviewStatus at the break, and the
    // message reads "Missing required view with ID:" followed by that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
