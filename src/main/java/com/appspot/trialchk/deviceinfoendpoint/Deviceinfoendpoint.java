/*
 * Builds requests for the device info API on the Google API JSON client. Builder fixes the default
 * root and service path, build() makes the client, and deviceInfoEndpoint() returns a collection
 * whose methods create GET and POST requests. Nothing goes over the network until a request's
 * execute() is called.
 */
package com.appspot.trialchk.deviceinfoendpoint;

import com.appspot.trialchk.deviceinfoendpoint.model.DeviceInfo;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

/**
 * Client of the trial server's device info endpoint.
 */
public class Deviceinfoendpoint extends AbstractGoogleJsonClient {

  /**
   * Either default can be replaced on the Builder before build(); CloudEndpointUtils replaces the
   * root.
   */
  public static final String DEFAULT_ROOT_URL = "https://license-server.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "deviceinfoendpoint/v1/";

  /**
   * Package-private, so clients come only from Builder.build().
   */
  Deviceinfoendpoint(Builder builder) {
    super(builder);
  }

  public DeviceInfoEndpoint deviceInfoEndpoint() {
    return new DeviceInfoEndpoint();
  }

  /** The deviceInfoEndpoint collection of methods. */
  public class DeviceInfoEndpoint {

    /** Looks up a device by its registration id. */
    public GetDeviceInfo getDeviceInfo(String id) {
      return new GetDeviceInfo(id);
    }

    /** Registers a device. */
    public InsertDeviceInfo insertDeviceInfo(DeviceInfo content) {
      return new InsertDeviceInfo(content);
    }

    public class GetDeviceInfo extends DeviceinfoendpointRequest<DeviceInfo> {
      @Key
      private String id;

      GetDeviceInfo(String id) {
        // Null content means the GET carries no body, and the reply is parsed into a DeviceInfo.
        super(Deviceinfoendpoint.this, "GET", "deviceinfo/{id}", null, DeviceInfo.class);
        this.id = id;
      }
    }

    public class InsertDeviceInfo extends DeviceinfoendpointRequest<DeviceInfo> {
      InsertDeviceInfo(DeviceInfo content) {
        // The DeviceInfo is sent as the JSON body, and the stored record comes back parsed into
        // the same type.
        super(Deviceinfoendpoint.this, "POST", "deviceinfo", content, DeviceInfo.class);
      }
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off the legacy data wrapper for JSON bodies.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    @Override
    public Deviceinfoendpoint build() {
      return new Deviceinfoendpoint(this);
    }
  }
}
