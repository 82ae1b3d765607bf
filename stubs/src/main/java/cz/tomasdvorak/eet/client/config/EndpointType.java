/*
 * Stand-in for the endpoint choice of the EET client library, which can't be had here. The EET
 * service is a tax authority's server, so both PLAYGROUND and PRODUCTION go to an address on this
 * machine: the Java system property "eet.endpoint" if set, otherwise http://127.0.0.1:8765/eet
 * (where cz.tomasdvorak.eet.stub.EETServiceStub listens when started with port 8765).
 */
package cz.tomasdvorak.eet.client.config;

public enum EndpointType {
    PLAYGROUND,
    PRODUCTION;

    public static final String DEFAULT_URL = "http://127.0.0.1:8765/eet";

    public String getWebserviceUrl() {
        return System.getProperty("eet.endpoint", DEFAULT_URL);
    }
}
