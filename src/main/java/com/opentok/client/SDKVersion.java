/*
 * Holds fixed build identifiers for the SDK as public string constants.
 */
package com.opentok.client;

public class SDKVersion {
	public static final String BUILD_REVISION = "8b9fd49e2735128316b199643bdbd5fefa4634cc";
	public static final String BUILD_DATE = "20131115173712";
}
