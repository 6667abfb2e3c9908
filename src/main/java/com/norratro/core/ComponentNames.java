/*
 * Holds the launcher activity class name in a static field. It is null until setLauncherClassName
 * is called, and the last value set applies to the whole process.
 */
package com.norratro.core;

/**
 * Class names of this app's components.
 */
public class ComponentNames {

    private static String launcherClassName;

    /** The game's main activity, as given to GgeeSdk.createInstance. */
    public static String getLauncherClassName() {
        return launcherClassName;
    }

    public static void setLauncherClassName(String className) {
        launcherClassName = className;
    }
}
