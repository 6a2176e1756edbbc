/*
 * Hands each Glide setup hook to one VHXAppGlideModule created with this object, so the app's
 * options and registered components apply when Glide starts. It also gives Glide an empty set of
 * excluded modules and the factory whose request managers are GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import tv.vhx.util.imaging.VHXAppGlideModule;

/**
 * What Glide's annotation processor makes for the app's module; Glide finds it by this name.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final VHXAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new VHXAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // The set is empty, so no module class is left out.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // Each call gives a new factory, and every manager it builds is a GlideRequests.
        return new GeneratedRequestManagerFactory();
    }
}
