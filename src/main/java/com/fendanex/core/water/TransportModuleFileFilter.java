package com.fendanex.core.water;

import java.io.File;
import java.io.FileFilter;

/**
 * Holds no state and only delegates to isModuleFile, so one instance can be shared.
 */
public final class TransportModuleFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return TransportModuleStore.isModuleFile(file);
    }
}
