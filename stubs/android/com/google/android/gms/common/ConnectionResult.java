// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// any registry): only the status code the app compares against.
package com.google.android.gms.common;

/**
 * Status codes of Google Play services checks.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
