package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import lanrabex.component.Initializable;
import lanrabex.permission.ConnectionBuilder;

import ru.pelraro.notify.core.utils.ClientException;

/**
 * Component responsible for building web connections and checking network state
 */
public interface NetworkManager extends Initializable {

    /**
     * Check for internet presence
     */
    boolean hasNetwork();

    /**
     * Check if a default proxy is set
     */
    boolean hasProxy();

    /**
     * Get current connection name
     *
     * @return connection name if its set or null if connection is unavailable
     */
    @Nullable
    String getNetworkName();

    /**
     * Manually signal about network state update
     */
    void scheduleNetworkStateChange();

    /**
     * Called when network policy has changed or initialized
     */
    void onNetworkPolicyChanged();

    /**
     * @return web connection builder
     */
    @NonNull
    ConnectionBuilder getConnectionBuilder(@NonNull String targetUrl) throws IOException, ClientException;

    /**
     * Redeclared from Initializable so implementations must supply their own setup for connection
     * building and network tracking.
     */
    @Override
    void initialize();

}
