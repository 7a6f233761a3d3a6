/*
 * Immutable pair of API base URL and certificate-trust flag, created directly or through three
 * factories. The production preset has the trust flag off, and the development preset on port 8080
 * turns it on. customConfig checks a caller-supplied URL and makes sure it ends in a slash. The
 * getters return the public final fields unchanged.
 */
package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Structure containing settings required to access push-notifications api
 */
public class NotifyApiConfig {

    // API host
    public final String apiHost;

    // See X509TrustManager
    public final boolean trustAllCertificates;

    public NotifyApiConfig(String apiHost, boolean trustAllCertificates) {
        this.apiHost = apiHost;
        this.trustAllCertificates = trustAllCertificates;
    }

    /**
     * @return config for production environment
     */
    @NonNull
    public static NotifyApiConfig defaultConfig() {
        return new NotifyApiConfig(
                "https://apinotify.example/",
                false
        );
    }

    /**
     * @return config for development environment
     */
    @NonNull
    public static NotifyApiConfig developerConfig() {
        return new NotifyApiConfig(
                "https://notify.dev.example:8080/",
                true
        );
    }

    /**
     * @return custom config for given host
     */
    @NonNull
    public static NotifyApiConfig customConfig(@NonNull String host) {
        boolean validHost;

        try {
            // URL parsing rejects malformed text or unknown protocols, and toURI further rejects
            // text that is not a valid URI. Each caught exception, including a
            // NullPointerException, leads to the IllegalArgumentException below.
            new URL(host).toURI();
            validHost = true;
        } catch (MalformedURLException | URISyntaxException | NullPointerException e) {
            validHost = false;
        }

        if (!validHost) {
            throw new IllegalArgumentException(host + " is not valid host");
        }

        if (!host.endsWith("/")) {
            host = String.format("%s/", host);
        }

        // Custom hosts always get trustAllCertificates set to false, as in the production preset.
        return new NotifyApiConfig(
                host,
                false
        );
    }

    @NonNull
    public String getApiHost() {
        return apiHost;
    }

    public boolean isTrustAllCertificates() {
        return trustAllCertificates;
    }

}
