/*
 * Gives typed access to the thirteen views of the activity_global_settings layout, mostly buttons
 * plus the update status text, the progress bar and the connectionProfiles container. The flow is
 * inflate, then bind, then the private constructor. bind checks the views one at a time in a fixed
 * order and fails on the first one that cannot be found. The activity_agent_chat binding follows
 * the same pattern, and every field is non-null once construction succeeds.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norrovel.android.R;

public final class ActivityGlobalSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addConnection;

  @NonNull
  public final MaterialButton cancelUpdate;

  @NonNull
  public final MaterialButton checkUpdate;

  /**
   * This is a LinearLayout container rather than a button, so profile rows can be added to it or
   * read from it at run time.
   */
  @NonNull
  public final LinearLayout connectionProfiles;

  @NonNull
  public final MaterialButton connectionSettings;

  @NonNull
  public final TextView currentVersion;

  @NonNull
  public final MaterialButton downloadUpdate;

  @NonNull
  public final MaterialButton toolPermissions;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearProgressIndicator updateProgress;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final MaterialButton voiceSettings;

  @NonNull
  public final MaterialButton watchSettings;

  /**
   * The constructor is private, so the only way to get an instance is through bind, where every
   * argument has already been checked for null.
   */
  private ActivityGlobalSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addConnection, @NonNull MaterialButton cancelUpdate,
      @NonNull MaterialButton checkUpdate, @NonNull LinearLayout connectionProfiles,
      @NonNull MaterialButton connectionSettings, @NonNull TextView currentVersion,
      @NonNull MaterialButton downloadUpdate, @NonNull MaterialButton toolPermissions,
      @NonNull MaterialToolbar toolbar, @NonNull LinearProgressIndicator updateProgress,
      @NonNull TextView updateStatus, @NonNull MaterialButton voiceSettings,
      @NonNull MaterialButton watchSettings) {
    this.rootView = rootView;
    this.addConnection = addConnection;
    this.cancelUpdate = cancelUpdate;
    this.checkUpdate = checkUpdate;
    this.connectionProfiles = connectionProfiles;
    this.connectionSettings = connectionSettings;
    this.currentVersion = currentVersion;
    this.downloadUpdate = downloadUpdate;
    this.toolPermissions = toolPermissions;
    this.toolbar = toolbar;
    this.updateProgress = updateProgress;
    this.updateStatus = updateStatus;
    this.voiceSettings = voiceSettings;
    this.watchSettings = watchSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGlobalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent, so the root gets no parent layout params and
    // stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGlobalSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated layout as the returned view even when a parent is given. Attaching
    // then happens only through the explicit addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_global_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGlobalSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order written, and only the first missing id is reported. For example, if
    // toolPermissions and watchSettings are both absent, the break at toolPermissions leaves id
    // equal to R.id.toolPermissions, and watchSettings is never checked.
    missingId: {
      id = R.id.addConnection;
      MaterialButton addConnection = ViewBindings.findChildViewById(rootView, id);
      if (addConnection == null) {
        break missingId;
      }

      id = R.id.cancelUpdate;
      MaterialButton cancelUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cancelUpdate == null) {
        break missingId;
      }

      id = R.id.checkUpdate;
      MaterialButton checkUpdate = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdate == null) {
        break missingId;
      }

      id = R.id.connectionProfiles;
      LinearLayout connectionProfiles = ViewBindings.findChildViewById(rootView, id);
      if (connectionProfiles == null) {
        break missingId;
      }

      id = R.id.connectionSettings;
      MaterialButton connectionSettings = ViewBindings.findChildViewById(rootView, id);
      if (connectionSettings == null) {
        break missingId;
      }

      id = R.id.currentVersion;
      TextView currentVersion = ViewBindings.findChildViewById(rootView, id);
      if (currentVersion == null) {
        break missingId;
      }

      id = R.id.downloadUpdate;
      MaterialButton downloadUpdate = ViewBindings.findChildViewById(rootView, id);
      if (downloadUpdate == null) {
        break missingId;
      }

      id = R.id.toolPermissions;
      MaterialButton toolPermissions = ViewBindings.findChildViewById(rootView, id);
      if (toolPermissions == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      LinearProgressIndicator updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.voiceSettings;
      MaterialButton voiceSettings = ViewBindings.findChildViewById(rootView, id);
      if (voiceSettings == null) {
        break missingId;
      }

      id = R.id.watchSettings;
      MaterialButton watchSettings = ViewBindings.findChildViewById(rootView, id);
      if (watchSettings == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; another root type raises ClassCastException
      // instead of the missing-view error.
      return new ActivityGlobalSettingsBinding((LinearLayout) rootView, addConnection,
          cancelUpdate, checkUpdate, connectionProfiles, connectionSettings, currentVersion,
          downloadUpdate, toolPermissions, toolbar, updateProgress, updateStatus, voiceSettings,
          watchSettings);
    }
    // The numeric id is turned into its resource name so the exception text says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
