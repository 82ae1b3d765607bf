/*
 * Stand-in for the request type of the EET client library, which can't be had here: one
 * submission, i.e. the message header (message UUID, send time, first-submission and
 * verification flags), the sale data and its control codes (PKP in Base64, BKP).
 */
package cz.etrzby.xml;

import java.util.Date;

public class TrzbaType {

    private String uuidZpravy;
    private Date datOdesl;
    private boolean prvniZaslani;
    private boolean overeni;
    private TrzbaDataType data;
    private String pkp;
    private String bkp;

    public TrzbaType withUuidZpravy(String value) {
        uuidZpravy = value;
        return this;
    }

    public TrzbaType withDatOdesl(Date value) {
        datOdesl = value;
        return this;
    }

    public TrzbaType withPrvniZaslani(boolean value) {
        prvniZaslani = value;
        return this;
    }

    public TrzbaType withOvereni(boolean value) {
        overeni = value;
        return this;
    }

    public TrzbaType withData(TrzbaDataType value) {
        data = value;
        return this;
    }

    public TrzbaType withPkp(String value) {
        pkp = value;
        return this;
    }

    public TrzbaType withBkp(String value) {
        bkp = value;
        return this;
    }

    public String getUuidZpravy() {
        return uuidZpravy;
    }

    public Date getDatOdesl() {
        return datOdesl;
    }

    public boolean isPrvniZaslani() {
        return prvniZaslani;
    }

    public boolean isOvereni() {
        return overeni;
    }

    public TrzbaDataType getData() {
        return data;
    }

    public String getPkp() {
        return pkp;
    }

    public String getBkp() {
        return bkp;
    }
}
