/*
 * Scans the device's network interfaces for non-loopback IPv4 addresses and treats an interface
 * named with a "wlan" prefix as Wi-Fi. getLocalIpv4Address returns a wlan address as soon as it
 * finds one. Without one, it keeps a caller-supplied address stable when that address is still
 * present. connectedWithWifi only reports whether any wlan IPv4 address exists. Neither method
 * holds state; each call walks the interfaces afresh.
 */
package jp.co.bravino.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    private static String TAG_NAME = "NetworkUtil";
    
    /**
     * Returns a non-loopback IPv4 address of this device. An address on a "wlan" interface
     * is returned at once; otherwise currentAddr is kept if it is still present, else the
     * last address found is returned.
     * 
     * @return This is in string way as "192.168.11.103", or null on error
     */
    public static String getLocalIpv4Address(String currentAddr){

        try {
            String ret = null;
            // Set when currentAddr is seen on a non-wlan interface. It then wins over whichever
            // address was found last.
            boolean hasSameAddr = false;

            for (Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces(); networkInterfaceEnum.hasMoreElements();) {

                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                String networkName = networkInterface.getName();

                for (Enumeration<InetAddress> ipAddressEnum = networkInterface.getInetAddresses(); ipAddressEnum.hasMoreElements();) {

                    InetAddress inetAddress = ipAddressEnum.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {

                        // Overwritten on every match, so without a wlan or current-address hit,
                        // the last IPv4 address in enumeration order is returned.
                        ret = inetAddress.getHostAddress();
                        
                        if(networkName != null && networkName.startsWith("wlan")){
                            return ret;
                        }
                        else{
                            // A null currentAddr never matches here, because ret is compared by
                            // equals against it.
                            if(ret != null && ret.equals(currentAddr)){
                                hasSameAddr = true;
                            }
                        }
                    }
                }
            }
            
            if(hasSameAddr){
                ret = currentAddr;
            }
            
            return ret;

        } catch (SocketException ex) {
            LogUtil.e(TAG_NAME, "getLocalIpv4Address#ex is " + ex.toString());
        }

        // Reached only after a SocketException. When no address exists, the method returns null
        // above without this log.
        LogUtil.i(TAG_NAME, "getLocalIpv4Address#ipAddr is null");
        return null;
    }

    public static boolean connectedWithWifi()
    {
        boolean isWifi = false;
        
        try {
            for (Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces(); networkInterfaceEnum.hasMoreElements();) {

                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                String networkName = networkInterface.getName();

                for (Enumeration<InetAddress> ipAddressEnum = networkInterface.getInetAddresses(); ipAddressEnum.hasMoreElements();) {

                    InetAddress inetAddress = ipAddressEnum.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        
                        if(networkName != null && networkName.startsWith("wlan")){
                            isWifi = true;
                            // This break leaves only the address loop. The isWifi check below then
                            // ends the interface loop.
                            break;
                        }
                    }
                }
                
                if(isWifi)
                {
                    break;
                }
            }
        }
        catch(SocketException ex)
        {
            
        }
        
        // False both when no wlan IPv4 address exists and when listing the interfaces threw a
        // SocketException.
        return isWifi;
    }

}
