package com.zenralix.doubleagent;

/**
 * Loading of a plugin's native libraries.
 */
public class LibraryLoader
{
	/**
	 * The system calls the engine goes through to find and load a native library; a plugin's own
	 * implementation can replace LibraryLoaderImpl.
	 */
	public interface LibraryLoaderCallbacks
	{
		void loadLibrary(String libName);

		void loadLibraryPath(String file);

		String mapLibraryName(String name);

		String extractLibraryName(String libName);

		String[] getSupportedAbis();
	}
}
