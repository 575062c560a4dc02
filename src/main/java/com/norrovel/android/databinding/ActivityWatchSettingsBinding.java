/*
 * Holds typed references to every required view of the activity_watch_settings layout, so callers
 * avoid repeated lookups and casts. A caller gets an instance either by inflating the layout
 * through one of the inflate overloads or by wrapping an already inflated hierarchy with bind.
 * Both paths end in bind, which looks up each view by id and throws as soon as one is absent. The
 * constructor is private and bind calls it only after every lookup succeeded, so each public field
 * of a returned instance refers to a view found under the given root. The instance keeps no other
 * state and does no work after construction.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.norrovel.android.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing this
 * concrete layout type.
 */
public final class ActivityWatchSettingsBinding implements ViewBinding {
  /**
   * The root of the inflated layout, typed as NestedScrollView because bind casts the view it
   * receives to that type; it is private and only exposed through getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialSwitch confirmWatchVoice;

  @NonNull
  public final MaterialButton copyZeppPairingCode;

  @NonNull
  public final TextView currentLink;

  @NonNull
  public final MaterialButton enableDailyFeatures;

  @NonNull
  public final MaterialButton forgetWatch;

  @NonNull
  public final MaterialSwitch notifyAttention;

  @NonNull
  public final MaterialSwitch notifyCompletion;

  @NonNull
  public final MaterialSwitch notifyFailure;

  @NonNull
  public final MaterialButton openNotificationSettings;

  @NonNull
  public final MaterialButton pairWatch;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The toggle group and the three transport buttons below are each looked up separately from the
   * root in bind, so each field refers directly to its view rather than being reached through the
   * group.
   */
  @NonNull
  public final MaterialButtonToggleGroup transport;

  @NonNull
  public final MaterialButton transportAuto;

  @NonNull
  public final MaterialButton transportBluetooth;

  @NonNull
  public final TextView transportDetail;

  @NonNull
  public final MaterialButton transportWifi;

  @NonNull
  public final TextView watchActivityHistory;

  @NonNull
  public final TextView watchBattery;

  @NonNull
  public final TextView watchLastReport;

  @NonNull
  public final TextView watchName;

  @NonNull
  public final TextView watchStatus;

  @NonNull
  public final LinearLayout watchTelemetry;

  @NonNull
  public final TextView zeppAgentCounts;

  @NonNull
  public final TextView zeppBridgeStatus;

  @NonNull
  public final TextView zeppDiagnostics;

  @NonNull
  public final TextView zeppPairingCode;

  /**
   * Private so instances only come from bind, which passes views it has already checked for null.
   * The parameter order matches both the lookup order in bind and the argument list there, so
   * adding a view means changing all three places together.
   */
  private ActivityWatchSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialSwitch confirmWatchVoice, @NonNull MaterialButton copyZeppPairingCode,
      @NonNull TextView currentLink, @NonNull MaterialButton enableDailyFeatures,
      @NonNull MaterialButton forgetWatch, @NonNull MaterialSwitch notifyAttention,
      @NonNull MaterialSwitch notifyCompletion, @NonNull MaterialSwitch notifyFailure,
      @NonNull MaterialButton openNotificationSettings, @NonNull MaterialButton pairWatch,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButtonToggleGroup transport,
      @NonNull MaterialButton transportAuto, @NonNull MaterialButton transportBluetooth,
      @NonNull TextView transportDetail, @NonNull MaterialButton transportWifi,
      @NonNull TextView watchActivityHistory, @NonNull TextView watchBattery,
      @NonNull TextView watchLastReport, @NonNull TextView watchName, @NonNull TextView watchStatus,
      @NonNull LinearLayout watchTelemetry, @NonNull TextView zeppAgentCounts,
      @NonNull TextView zeppBridgeStatus, @NonNull TextView zeppDiagnostics,
      @NonNull TextView zeppPairingCode) {
    this.rootView = rootView;
    this.confirmWatchVoice = confirmWatchVoice;
    this.copyZeppPairingCode = copyZeppPairingCode;
    this.currentLink = currentLink;
    this.enableDailyFeatures = enableDailyFeatures;
    this.forgetWatch = forgetWatch;
    this.notifyAttention = notifyAttention;
    this.notifyCompletion = notifyCompletion;
    this.notifyFailure = notifyFailure;
    this.openNotificationSettings = openNotificationSettings;
    this.pairWatch = pairWatch;
    this.toolbar = toolbar;
    this.transport = transport;
    this.transportAuto = transportAuto;
    this.transportBluetooth = transportBluetooth;
    this.transportDetail = transportDetail;
    this.transportWifi = transportWifi;
    this.watchActivityHistory = watchActivityHistory;
    this.watchBattery = watchBattery;
    this.watchLastReport = watchLastReport;
    this.watchName = watchName;
    this.watchStatus = watchStatus;
    this.watchTelemetry = watchTelemetry;
    this.zeppAgentCounts = zeppAgentCounts;
    this.zeppBridgeStatus = zeppBridgeStatus;
    this.zeppDiagnostics = zeppDiagnostics;
    this.zeppPairingCode = zeppPairingCode;
  }

  /**
   * Returns the same view that was passed to bind, so an activity can hand it to setContentView.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the root gets no layout
   * parameters from a parent; this suits a root that becomes an activity's content view.
   */
  @NonNull
  public static ActivityWatchSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false, so the parent only supplies layout parameters, and
   * the inflated root rather than the parent is the view handed to bind. When attachToParent is
   * true, the root is added with addView, so parent must not be null in that case.
   */
  @NonNull
  public static ActivityWatchSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_watch_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view by id under rootView in a fixed order and builds the binding only
   * when all are found. The labeled block lets any failed lookup break to one shared error path,
   * and id is assigned before each lookup so that after a break it still holds the id that failed.
   * For example, if confirmWatchVoice and copyZeppPairingCode are present but currentLink is not,
   * the third check breaks with id equal to R.id.currentLink, the exception names that view, and
   * later views are never looked up.
   */
  @NonNull
  public static ActivityWatchSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.confirmWatchVoice;
      MaterialSwitch confirmWatchVoice = ViewBindings.findChildViewById(rootView, id);
      if (confirmWatchVoice == null) {
        break missingId;
      }

      id = R.id.copyZeppPairingCode;
      MaterialButton copyZeppPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (copyZeppPairingCode == null) {
        break missingId;
      }

      id = R.id.currentLink;
      TextView currentLink = ViewBindings.findChildViewById(rootView, id);
      if (currentLink == null) {
        break missingId;
      }

      id = R.id.enableDailyFeatures;
      MaterialButton enableDailyFeatures = ViewBindings.findChildViewById(rootView, id);
      if (enableDailyFeatures == null) {
        break missingId;
      }

      id = R.id.forgetWatch;
      MaterialButton forgetWatch = ViewBindings.findChildViewById(rootView, id);
      if (forgetWatch == null) {
        break missingId;
      }

      id = R.id.notifyAttention;
      MaterialSwitch notifyAttention = ViewBindings.findChildViewById(rootView, id);
      if (notifyAttention == null) {
        break missingId;
      }

      id = R.id.notifyCompletion;
      MaterialSwitch notifyCompletion = ViewBindings.findChildViewById(rootView, id);
      if (notifyCompletion == null) {
        break missingId;
      }

      id = R.id.notifyFailure;
      MaterialSwitch notifyFailure = ViewBindings.findChildViewById(rootView, id);
      if (notifyFailure == null) {
        break missingId;
      }

      id = R.id.openNotificationSettings;
      MaterialButton openNotificationSettings = ViewBindings.findChildViewById(rootView, id);
      if (openNotificationSettings == null) {
        break missingId;
      }

      id = R.id.pairWatch;
      MaterialButton pairWatch = ViewBindings.findChildViewById(rootView, id);
      if (pairWatch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transport;
      MaterialButtonToggleGroup transport = ViewBindings.findChildViewById(rootView, id);
      if (transport == null) {
        break missingId;
      }

      id = R.id.transportAuto;
      MaterialButton transportAuto = ViewBindings.findChildViewById(rootView, id);
      if (transportAuto == null) {
        break missingId;
      }

      id = R.id.transportBluetooth;
      MaterialButton transportBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (transportBluetooth == null) {
        break missingId;
      }

      id = R.id.transportDetail;
      TextView transportDetail = ViewBindings.findChildViewById(rootView, id);
      if (transportDetail == null) {
        break missingId;
      }

      id = R.id.transportWifi;
      MaterialButton transportWifi = ViewBindings.findChildViewById(rootView, id);
      if (transportWifi == null) {
        break missingId;
      }

      id = R.id.watchActivityHistory;
      TextView watchActivityHistory = ViewBindings.findChildViewById(rootView, id);
      if (watchActivityHistory == null) {
        break missingId;
      }

      id = R.id.watchBattery;
      TextView watchBattery = ViewBindings.findChildViewById(rootView, id);
      if (watchBattery == null) {
        break missingId;
      }

      id = R.id.watchLastReport;
      TextView watchLastReport = ViewBindings.findChildViewById(rootView, id);
      if (watchLastReport == null) {
        break missingId;
      }

      id = R.id.watchName;
      TextView watchName = ViewBindings.findChildViewById(rootView, id);
      if (watchName == null) {
        break missingId;
      }

      id = R.id.watchStatus;
      TextView watchStatus = ViewBindings.findChildViewById(rootView, id);
      if (watchStatus == null) {
        break missingId;
      }

      id = R.id.watchTelemetry;
      LinearLayout watchTelemetry = ViewBindings.findChildViewById(rootView, id);
      if (watchTelemetry == null) {
        break missingId;
      }

      id = R.id.zeppAgentCounts;
      TextView zeppAgentCounts = ViewBindings.findChildViewById(rootView, id);
      if (zeppAgentCounts == null) {
        break missingId;
      }

      id = R.id.zeppBridgeStatus;
      TextView zeppBridgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (zeppBridgeStatus == null) {
        break missingId;
      }

      id = R.id.zeppDiagnostics;
      TextView zeppDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (zeppDiagnostics == null) {
        break missingId;
      }

      id = R.id.zeppPairingCode;
      TextView zeppPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (zeppPairingCode == null) {
        break missingId;
      }

      // Casts the root to NestedScrollView; a root of any other type fails here with a
      // ClassCastException even though every child lookup succeeded.
      return new ActivityWatchSettingsBinding((NestedScrollView) rootView, confirmWatchVoice,
          copyZeppPairingCode, currentLink, enableDailyFeatures, forgetWatch, notifyAttention,
          notifyCompletion, notifyFailure, openNotificationSettings, pairWatch, toolbar, transport,
          transportAuto, transportBluetooth, transportDetail, transportWifi, watchActivityHistory,
          watchBattery, watchLastReport, watchName, watchStatus, watchTelemetry, zeppAgentCounts,
          zeppBridgeStatus, zeppDiagnostics, zeppPairingCode);
    }
    // Reached only by a break, so id names the first view in lookup order that was missing;
    // getResourceName turns it into its package, type and entry form for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException reports the missing view instead of returning a binding whose
    // non-null fields would hold null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
