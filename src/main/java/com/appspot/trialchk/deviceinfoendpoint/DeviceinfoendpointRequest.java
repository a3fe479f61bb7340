/*
 * Defines the shared base for every request this API client sends, and holds the standard query
 * parameters that any call may carry. Subclasses pass the HTTP method, URI template, optional JSON
 * body and response class to the constructor, and the inherited request machinery builds and runs
 * the call. Each @Key field becomes a query parameter named after the field, or after the name
 * given in the annotation. The setters and the overridden base methods all return this same object
 * typed as this class, so a caller can chain parameter settings and base options in one expression
 * before executing.
 */
package com.appspot.trialchk.deviceinfoendpoint;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base class for {@code Deviceinfoendpoint} requests, holding the common query parameters.
 *
 * @param <T> type of response object
 */
public abstract class DeviceinfoendpointRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client the Deviceinfoendpoint client
   * @param method HTTP Method
   * @param uriTemplate URI template for the request
   * @param content A POJO that can be serialized into JSON or null for no content
   * @param responseClass response class to parse into
   */
  public DeviceinfoendpointRequest(Deviceinfoendpoint client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    // The base class keeps the client given here, which is why getAbstractGoogleClient can later
    // cast it back to Deviceinfoendpoint.
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private java.lang.String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private java.lang.String fields;

  /** API key. */
  @Key
  private java.lang.String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private java.lang.String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private java.lang.Boolean prettyPrint;

  /** Available to use for quota purposes for server-side applications. */
  @Key
  private java.lang.String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private java.lang.String userIp;

  /** Data format for the response. */
  public java.lang.String getAlt() {
    // Holds null until setAlt is called; null leaves the alt parameter unset on this request.
    return alt;
  }

  /** Data format for the response. */
  public DeviceinfoendpointRequest<T> setAlt(java.lang.String alt) {
    this.alt = alt;
    // Returning this lets settings chain, for example setKey(k).setFields(f), with every call
    // acting on the same request.
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public DeviceinfoendpointRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public DeviceinfoendpointRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  public java.lang.String getOauthToken() {
    // The value lives in the field whose @Key annotation gives the query name oauth_token instead
    // of the Java field name.
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public DeviceinfoendpointRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  public java.lang.Boolean getPrettyPrint() {
    // A Boolean rather than a boolean, so null can mean the caller never chose a value.
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public DeviceinfoendpointRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications. */
  public java.lang.String getQuotaUser() {
    // Like the other parameters, this is only a value carried with the request; nothing in this
    // class checks or changes it.
    return quotaUser;
  }

  /** Available to use for quota purposes for server-side applications. */
  public DeviceinfoendpointRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. */
  public java.lang.String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public DeviceinfoendpointRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Deviceinfoendpoint getAbstractGoogleClient() {
    // The cast always succeeds because the only constructor takes a Deviceinfoendpoint and passes
    // it up as the client.
    return (Deviceinfoendpoint) super.getAbstractGoogleClient();
  }

  @Override
  public DeviceinfoendpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The base method returns this same request, and the cast narrows its type so chained calls
    // can still reach this class's setters.
    return (DeviceinfoendpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DeviceinfoendpointRequest<T> setRequestHeaders(HttpHeaders headers) {
    // The headers are handed to the base request unchanged; only the return type is narrowed for
    // chaining.
    return (DeviceinfoendpointRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public DeviceinfoendpointRequest<T> set(String parameterName, Object value) {
    // Sets any parameter by name, including ones that have no typed setter here, and keeps the
    // chainable type.
    return (DeviceinfoendpointRequest<T>) super.set(parameterName, value);
  }

}
