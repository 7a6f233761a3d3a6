package ru.pelraro.notify.core.api;

import dagger.Lazy;

import java.util.List;

import lanrabex.component.Initializable;

/**
 * Group of objects to initialize for API usage
 */
public interface ApiGroup {

    /**
     * Get plugins list
     */
    List<Lazy<Initializable>> getPlugins();

    /**
     * Initialize entire API
     */
    void initialize();

}
