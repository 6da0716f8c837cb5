// Stand-in for Google sign-in (play-services-auth is not served here): called members only.
package com.google.android.gms.common;

public class ConnectionResult {
}
