/*
 * Reads whole files through a pluggable static Provider. With no provider, load returns null and
 * exists returns false.
 */
package com.norratro.utils.support;

public class ByteLoader {
    public interface Provider {
        public abstract int getSize(String path);
        public abstract int readInto(String path, byte [] buf);
    }
    
    static Provider provider = null;

    
    public static byte [] load(String path) {
        byte [] bytes = null;
        
        if (provider != null) {
            // The array length comes from getSize alone; a negative size throws
            // NegativeArraySizeException.
            int size = provider.getSize(path);
            bytes = new byte[size];
            provider.readInto(path, bytes);
        }
        
        return bytes;
    }
    
    public static boolean exists(String path) {
        // A zero-size file counts as absent.
        return (provider != null) && provider.getSize(path) > 0;
    }
}
