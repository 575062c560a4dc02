/*
 * Gives typed access to the child views of the view_connection_settings layout so callers can use
 * them without repeated ID lookups. Both inflate overloads build the view tree from that layout
 * and pass its root to bind. bind looks up each of the ten child views by ID and builds the
 * binding only when every one is found. Otherwise it throws and names the first missing ID. All
 * fields are final and set once in the private constructor, so a binding always refers to the
 * single view tree it was built from.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;

public final class ViewConnectionSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backgroundAccess;

  @NonNull
  public final TextView backgroundAccessStatus;

  @NonNull
  public final TextInputEditText hostId;

  @NonNull
  public final TextInputLayout relayLayout;

  @NonNull
  public final TextInputEditText relayUrl;

  @NonNull
  public final MaterialButton scanPairing;

  @NonNull
  public final TextInputEditText sharedSecret;

  @NonNull
  public final TextInputEditText tlsFingerprint;

  @NonNull
  public final MaterialButton watchSettings;

  @NonNull
  public final TextView watchSettingsSummary;

  /**
   * Only bind calls this, after every lookup has succeeded, which is why every argument can be
   * non-null.
   */
  private ViewConnectionSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backgroundAccess, @NonNull TextView backgroundAccessStatus,
      @NonNull TextInputEditText hostId, @NonNull TextInputLayout relayLayout,
      @NonNull TextInputEditText relayUrl, @NonNull MaterialButton scanPairing,
      @NonNull TextInputEditText sharedSecret, @NonNull TextInputEditText tlsFingerprint,
      @NonNull MaterialButton watchSettings, @NonNull TextView watchSettingsSummary) {
    this.rootView = rootView;
    this.backgroundAccess = backgroundAccess;
    this.backgroundAccessStatus = backgroundAccessStatus;
    this.hostId = hostId;
    this.relayLayout = relayLayout;
    this.relayUrl = relayUrl;
    this.scanPairing = scanPairing;
    this.sharedSecret = sharedSecret;
    this.tlsFingerprint = tlsFingerprint;
    this.watchSettings = watchSettings;
    this.watchSettingsSummary = watchSettingsSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConnectionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the view is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConnectionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so inflate returns the layout root rather than the parent and
    // bind receives the right view. The optional addView below does the attaching. attachToParent
    // true with a null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_connection_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConnectionSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that was
    // not found, so the code after the block can report it.
    missingId: {
      id = R.id.backgroundAccess;
      // The lookups run in a fixed order over rootView's descendants, and the first view that is
      // not found stops the rest.
      MaterialButton backgroundAccess = ViewBindings.findChildViewById(rootView, id);
      if (backgroundAccess == null) {
        break missingId;
      }

      id = R.id.backgroundAccessStatus;
      TextView backgroundAccessStatus = ViewBindings.findChildViewById(rootView, id);
      if (backgroundAccessStatus == null) {
        break missingId;
      }

      id = R.id.hostId;
      TextInputEditText hostId = ViewBindings.findChildViewById(rootView, id);
      if (hostId == null) {
        break missingId;
      }

      id = R.id.relayLayout;
      TextInputLayout relayLayout = ViewBindings.findChildViewById(rootView, id);
      if (relayLayout == null) {
        break missingId;
      }

      id = R.id.relayUrl;
      TextInputEditText relayUrl = ViewBindings.findChildViewById(rootView, id);
      if (relayUrl == null) {
        break missingId;
      }

      id = R.id.scanPairing;
      MaterialButton scanPairing = ViewBindings.findChildViewById(rootView, id);
      if (scanPairing == null) {
        break missingId;
      }

      id = R.id.sharedSecret;
      TextInputEditText sharedSecret = ViewBindings.findChildViewById(rootView, id);
      if (sharedSecret == null) {
        break missingId;
      }

      id = R.id.tlsFingerprint;
      TextInputEditText tlsFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (tlsFingerprint == null) {
        break missingId;
      }

      id = R.id.watchSettings;
      MaterialButton watchSettings = ViewBindings.findChildViewById(rootView, id);
      if (watchSettings == null) {
        break missingId;
      }

      id = R.id.watchSettingsSummary;
      TextView watchSettingsSummary = ViewBindings.findChildViewById(rootView, id);
      if (watchSettingsSummary == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout. A root of any other type
      // fails here with ClassCastException.
      return new ViewConnectionSettingsBinding((LinearLayout) rootView, backgroundAccess,
          backgroundAccessStatus, hostId, relayLayout, relayUrl, scanPairing, sharedSecret,
          tlsFingerprint, watchSettings, watchSettingsSummary);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its resource name
    // for the message, so a missing hostId view yields a message ending in id/hostId.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
