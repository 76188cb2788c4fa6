package net.telconet.general.red;

import java.io.IOException;
import java.net.InetAddress;

/**
 *  General
 *  Utilidades de red.
 */
public class General 
{
    private static final int TIMEOUT_PING = 5000;
    
    /*
     * Indica si el host responde a nivel de red
     */
    public static boolean hostEsAlcanzable(String host) throws IOException
    {
        return InetAddress.getByName(host).isReachable(TIMEOUT_PING);
    }
}
