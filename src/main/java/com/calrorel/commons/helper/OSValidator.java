/*
 * Classifies the OS by substring tests on a name lowercased once at class load; a name matching
 * none of them makes both checks false.
 */
package com.calrorel.commons.helper;

public final class OSValidator {

    private static final String OS = Helper.OS.OS.toLowerCase();

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }
}
