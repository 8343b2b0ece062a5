/*
 * Reads host facts from the JDK: disk figures come from the root of the filesystem holding the
 * path Helper.getUserHome("/") gives, fixed once at class load, while host name, processors, OS
 * properties and interface addresses are queried fresh on each call.
 */
package com.calrorel.commons.helper;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SystemInfo {

    /**
     * The path is made absolute before getRoot so that even a relative path yields a root, such as
     * "/" on Unix or a drive root on Windows.
     */
    private static final File ROOT = Paths.get(Helper.getUserHome("/")).toAbsolutePath().getRoot().toFile();

    public static long getFileSystemFreeSpace() {
        return ROOT.getFreeSpace();
    }

    public static long getFileSystemTotalSpace() {
        return ROOT.getTotalSpace();
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Falls back to "localhost" when the local host name cannot be resolved, so this
            // method does not return null for that case.
            return "localhost";
        }
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getSystemArch() {
        return System.getProperty("os.arch");
    }

    public static String getSystemVersion() {
        return System.getProperty("os.version");
    }

    /**
     * @return the addresses of each network interface that is up, by interface name
     */
    public static Map<String, List<String>> getNetwork() {
        Map<String, List<String>> network = new HashMap<String, List<String>>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    // Interfaces that are down are left out of the map, not listed with an empty
                    // address list.
                    continue;
                }
                List<String> addresses = new ArrayList<String>();
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
                network.put(networkInterface.getName(), addresses);
            }
        } catch (SocketException e) {
            // On a SocketException the map built so far is returned, which may be partial or
            // empty.
            return network;
        }
        return network;
    }
}
