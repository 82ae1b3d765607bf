/*
 * Stand-in for the client factory of the EET client library, which can't be had here.
 */
package cz.tomasdvorak.eet.client;

import cz.tomasdvorak.eet.client.security.ClientKey;
import cz.tomasdvorak.eet.client.security.ServerKey;

public class EETServiceFactory {

    public static EETClient getInstance(ClientKey clientKey, ServerKey serverKey) {
        return new EETClient(clientKey, serverKey);
    }
}
