/*
 * Models the JSON object exchanged with the device-info endpoint: an app package name, a device
 * information string, a registration ID and a numeric timestamp. Each @Key field maps to the JSON
 * key of the same name, and the chainable setters return this same object. Keys with no field of
 * their own are kept by GenericJson.
 */
package com.appspot.trialchk.deviceinfoendpoint.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class DeviceInfo extends GenericJson {
  @Key
  private String appPackageName;
  @Key
  private String deviceInformation;
  @Key
  private String deviceRegistrationID;
  @JsonString
  @Key
  private Long timestamp;

  /**
   * @return value or {@code null} for none
   */
  public String getAppPackageName() {
    return appPackageName;
  }

  /**
   * @param appPackageName appPackageName or {@code null} for none
   */
  public DeviceInfo setAppPackageName(String appPackageName) {
    this.appPackageName = appPackageName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceInformation() {
    return deviceInformation;
  }

  /**
   * @param deviceInformation deviceInformation or {@code null} for none
   */
  public DeviceInfo setDeviceInformation(String deviceInformation) {
    this.deviceInformation = deviceInformation;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceRegistrationID() {
    return deviceRegistrationID;
  }

  /**
   * @param deviceRegistrationID deviceRegistrationID or {@code null} for none
   */
  public DeviceInfo setDeviceRegistrationID(String deviceRegistrationID) {
    this.deviceRegistrationID = deviceRegistrationID;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * @param timestamp timestamp or {@code null} for none
   */
  public DeviceInfo setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public DeviceInfo set(String fieldName, Object value) {
    // Any key can be set by name; the cast only keeps the DeviceInfo type so calls can chain.
    return (DeviceInfo) super.set(fieldName, value);
  }

  @Override
  public DeviceInfo clone() {
    // Delegates copying to GenericJson and narrows the result type to DeviceInfo.
    return (DeviceInfo) super.clone();
  }

}
