/*
 * Returns the address that the local host name resolves to, which can be a loopback address.
 */
package ths.jdp.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @description: 网络工具类
 **/
public class NetworkUtils {

    /**
     * 本机ip
     */
    public static String getLocalIp() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
