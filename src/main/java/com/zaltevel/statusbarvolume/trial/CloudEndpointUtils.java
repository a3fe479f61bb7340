/*
 * Points a Google API client builder at the trial server by replacing its root URL; the service
 * path already held by the builder is kept.
 */
package com.zaltevel.statusbarvolume.trial;

import com.google.api.client.googleapis.services.AbstractGoogleClient;

public class CloudEndpointUtils {

	/**
	 * Points the endpoint client at the trial server's API, under the same base as the trial check.
	 */
	public static <B extends AbstractGoogleClient.Builder> B updateBuilder(B builder) {
		builder.setRootUrl(CheckTrialStatusService.BASEURL + "_ah/api/");
		// The same builder is returned typed as B, so callers can chain build().
		return builder;
	}
}
