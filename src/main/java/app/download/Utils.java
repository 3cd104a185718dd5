/*
 * File and network helpers: a recursive delete, and a lookup of one of the device's own addresses.
 */
package app.download;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils
{
    /**
     * Deletes children depth first, because a folder can only be deleted when empty. On a plain
     * file listFiles gives null and only the file is deleted. The result reflects only the
     * top-level delete.
     */
    public static boolean deleteDirectory(File directory)
    {
        File[] files = directory.listFiles();
        if(files != null)
            for(File file : files)
                deleteDirectory(file);
        return directory.delete();
    }

    // The first address of this device that is not a loopback one, "" when there is none
    public static String getIPAddress(boolean useIPv4)
    {
        try {
            // Interfaces and addresses are walked in enumeration order, so the first match wins.
            // Any exception falls through to "".
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for(InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if(!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4)
                        return address.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
