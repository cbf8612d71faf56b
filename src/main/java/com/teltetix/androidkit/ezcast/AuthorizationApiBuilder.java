/*
 * Holds an optional authorization listener and passes this builder to the device, which can read
 * the listener back through the getter while creating the AuthorizationApi.
 */
package com.teltetix.androidkit.ezcast;

public class AuthorizationApiBuilder extends ApiBuilder<AuthorizationApi> {
    private AuthorizationApi.AuthorizationListener authorizationListener;

    /**
     * Returns this so it can be chained before build.
     */
    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
        return this;
    }

    public AuthorizationApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        super(ezCastSdk, device);
    }

    @Override
    public AuthorizationApi build() {
        return getDevice().createAuthorizationApi(this);
    }

    public AuthorizationApi.AuthorizationListener getAuthorizationListener() {
        return authorizationListener;
    }
}
