package com.fendanex.core.water;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files for which matchesConfigFile holds against the name fixed at construction.
 */
public final class NativeConfigFileFilter implements FileFilter {
    public final String name;

    public NativeConfigFileFilter(String name) {
        this.name = name;
    }

    @Override
    public final boolean accept(File file) {
        return NativeConfigStore.matchesConfigFile(file, this.name);
    }
}
