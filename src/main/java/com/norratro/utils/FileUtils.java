/*
 * Recursively deletes a file or a directory tree.
 */
package com.norratro.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /** Deletes the file, or the directory with everything in it. */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file, so only directories recurse. A child that fails
        // to delete keeps its directory non-empty, and the final delete then returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
