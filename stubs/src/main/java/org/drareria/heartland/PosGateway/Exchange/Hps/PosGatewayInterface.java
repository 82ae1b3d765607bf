/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here:
 * PosGatewayInterface, the gateway port. doTransaction sends one request and returns the reply.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public interface PosGatewayInterface {

    PosResponse doTransaction(PosRequest request);
}
