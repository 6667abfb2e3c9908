package com.norratro.utils;

/**
 * Marker for classes ProGuard must keep as they are (JavaScript bridges and views named in
 * layouts), so their member names survive obfuscation.
 */
public interface noProguardInterface {
}
