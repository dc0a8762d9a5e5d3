/*
 * Tracks connection state for up to two endpoints, a primary and a secondary URI, driven by the
 * connect, disconnect, error and close callbacks. It keeps a printable description and a connect
 * time in step with that state. The first URI to connect becomes primary, and a different one
 * becomes secondary. connected stays true until both endpoints are gone or an error or close
 * arrives.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.session.ConnectionListener;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;

public abstract class ConnectionMonitor implements ConnectionListener, AuthProvider {
    protected boolean connected = false;
    protected URI primaryUri = null;
    protected URI secondaryUri = null;
    protected int retryCount = 0; // number of retries
    protected String token;
    protected String uriDescription = null;
    protected String connectTime = null;

    @Override
    public void onConnect(URI uri, String token) {
        connected = true;
        // A reconnect to the current primary changes no URI, while a third distinct URI replaces
        // the secondary.
        if (primaryUri == null) {
            primaryUri = uri;
        } else if (!primaryUri.equals(uri)) {
            secondaryUri = uri;
        }
        this.token = token;
        refreshUri();
        // Records the connect time of day as text. onDisconnect clears it on any disconnect, even
        // when the other endpoint is still up.
        connectTime = TimeUtils.formatTime(TimeUtils.millisOfDay(System.currentTimeMillis()));
    }

    @Override
    public void onDisconnect(URI uri, String reason) {
        // Removing the primary does not promote the secondary, which then appears alone in the
        // description.
        if (primaryUri != null && primaryUri.equals(uri)) {
            primaryUri = null;
        } else if (secondaryUri != null && secondaryUri.equals(uri)) {
            secondaryUri = null;
        }
        if (primaryUri == null && secondaryUri == null) {
            connected = false;
        }
        refreshUri();
        connectTime = null;
    }

    @Override
    public void onError(LoggedException ex) {
        connected = false;
    }

    @Override
    public void onClose() {
        connected = false;
    }

    public void incrementRetry() {
        retryCount++;
    }

    protected void refreshUri() {
        // Produces "primary|secondary", either URI alone, or null when neither is set.
        uriDescription = null;
        if (primaryUri != null) {
            uriDescription = primaryUri.toString();
            if (secondaryUri != null) {
                uriDescription += "|" + secondaryUri.toString();
            }
        } else if (secondaryUri != null) {
            uriDescription = secondaryUri.toString();
        }
    }
}
