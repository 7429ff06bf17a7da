/*
 * Implements the loader callbacks directly with the System library calls. It also maps between
 * short names and "lib…so" file names, and reports the ABIs the device supports.
 */
package com.zenralix.doubleagent;

import android.os.Build;

import com.zenralix.doubleagent.LibraryLoader.LibraryLoaderCallbacks;

final class LibraryLoaderImpl implements LibraryLoaderCallbacks {

    @Override
    public void loadLibrary(String libName) {
        System.loadLibrary(libName);
    }

    @Override
    public void loadLibraryPath(String file) {
        System.load(file);
    }

    @Override
    public String mapLibraryName(String name) {
        // A name that already has the "lib" prefix and the ".so" suffix is returned unchanged. Any
        // other name is mapped by the platform, for example "foo" becomes "libfoo.so".
        return name.startsWith("lib") && name.endsWith(".so") ? name : System.mapLibraryName(name);
    }

    @Override
    public String extractLibraryName(String libName) {
        // Removes a three-character prefix and the ".so" suffix, so "libfoo.so" gives "foo". The
        // input must already be in that mapped form.
        return libName.substring(3, libName.length() - ".so".length());
    }

    @Override
    public String[] getSupportedAbis() {
        // Uses SUPPORTED_ABIS on Lollipop and later when that array is non-empty. Otherwise it
        // returns the two-element pair of CPU_ABI and CPU_ABI2.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? (Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS : new String[] { Build.CPU_ABI, Build.CPU_ABI2 }) : new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
    }
}
