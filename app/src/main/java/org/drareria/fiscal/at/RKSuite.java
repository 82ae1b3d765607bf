package org.drareria.fiscal.at;

/**
 * The algorithm suites of Austrian receipt signing (RKSV). "R1" is ES256 signatures with SHA-256
 * for the chain value (its first 8 bytes) and the turnover counter's IV; the suffix names the
 * certification service provider ("AT0": no provider, a closed system or test key).
 */
public enum RKSuite {
    R1_AT0("R1-AT0"),
    R1_AT1("R1-AT1"),
    R1_AT2("R1-AT2"),
    R1_AT3("R1-AT3");

    private final String suiteID;

    private RKSuite(String suiteID) {
        this.suiteID = suiteID;
    }

    /**
     * @return the id written into each receipt, e.g. "R1-AT0"
     */
    public String getSuiteID() {
        return suiteID;
    }

    public String getJWSSignatureAlgorithm() {
        return "ES256";
    }

    public String getHashAlgorithmForPreviousSignatureValue() {
        return "SHA-256";
    }

    public int getNumberOfBytesExtractedFromPrevSigHash() {
        return 8;
    }
}
