/*
 * Registers the device with a Cloud Endpoints DeviceInfo service. The constructor builds the
 * endpoint client once, with the Android HTTP transport, Jackson JSON and a request initializer
 * that adds nothing. register() first looks up a record under the device id and skips the insert
 * when the returned id matches. Otherwise it inserts a record with that id, the current time, the
 * package name and the URL-encoded manufacturer and product. Both calls use the blocking
 * execute(), so register must run off Android's main thread.
 */
package com.zaltevel.statusbarvolume.trial;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.appspot.trialchk.deviceinfoendpoint.Deviceinfoendpoint;
import com.appspot.trialchk.deviceinfoendpoint.model.DeviceInfo;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;
import com.zaltevel.statusbarvolume.util.SharedFunctions;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * A class for registering with the GAE server
 */
public class GAERegistration {

  private static final String TAG = "GAERegistration";

  public static final String ACTION_SET_IMPORTANCE = "SET_IMPORTANCE";
  public static final String ACTION_CONFIRM = "CONFIRM";

  private Context mContext;
  private final Deviceinfoendpoint endpoint;

  /**
   * Registers the application with GAE
   */
  public void register() {
    boolean alreadyRegisteredWithEndpointServer = false;
    String appName = mContext.getPackageName();

    String registration = SharedFunctions.getDeviceId(mContext);

    // An IOException or a NullPointerException (e.g. a missing record) counts as "not registered"
    // and leads to an insert.
    try {
      DeviceInfo info = endpoint.deviceInfoEndpoint()
          .getDeviceInfo(registration).execute();
      // A record whose id is null or different also leads to an insert.
      if (registration.equals(info.getDeviceRegistrationID())) {
        alreadyRegisteredWithEndpointServer = true;
        Log.i(TAG, "Already registered with GAE-server");
      }
    } catch (IOException | NullPointerException ex) {
      // Ignore, proceed with registration
    }

    if (!alreadyRegisteredWithEndpointServer) {
      try {
        DeviceInfo deviceInfo = new DeviceInfo();
        // URLEncoder turns e.g. "Maker_Model 1" into "Maker_Model+1" for the device information
        // field.
        endpoint
            .deviceInfoEndpoint()
            .insertDeviceInfo(
                deviceInfo
                    .setDeviceRegistrationID(SharedFunctions.getDeviceId(mContext))
                    .setTimestamp(System.currentTimeMillis())
                    .setAppPackageName(appName)
                    .setDeviceInformation(
                        URLEncoder.encode(Build.MANUFACTURER + "_"
                            + Build.PRODUCT, "UTF-8"))).execute();
      } catch (IOException e) {
        // A failed insert returns early, so the success log below appears only when the device was
        // found or inserted.
        Log.e(TAG,
            "Exception received when attempting to register with server at "
                + endpoint.getRootUrl(), e);
        Log
            .i(TAG,
                "Registration with GCM SUCCEEDED, registration with GAE FAILED");
        return;
      }
    }

    Log.i(TAG, "Registration with GCM and GAE succeeded");
  }

  public GAERegistration(Context context) {
    mContext = context;

    Deviceinfoendpoint.Builder endpointBuilder = new Deviceinfoendpoint.Builder(
        AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
        new HttpRequestInitializer() {
          public void initialize(HttpRequest httpRequest) {
          }
        });
    endpoint = CloudEndpointUtils.updateBuilder(endpointBuilder).build();
  }
}
