package org.drareria.fiscal.at.DEP;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One group of a DEP export: the signing certificate, the certificates of its issuers (each DER
 * in basic Base64) and the receipts in JWS compact form.
 */
public class DEPBelegDump {

    @JsonProperty("Signaturzertifikat")
    protected String signatureCertificate;

    @JsonProperty("Zertifizierungsstellen")
    protected String[] certificateChain;

    @JsonProperty("Belege-kompakt")
    protected String[] belegeDaten;

    public void setSignatureCertificate(String signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    public void setCertificateChain(String[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public void setBelegeDaten(String[] belegeDaten) {
        this.belegeDaten = belegeDaten;
    }
}
