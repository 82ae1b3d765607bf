/*
 * Stand-in for the sale data type of the EET client library, which can't be had here: only the
 * fields the callers set, with getters for the stand-in client and serializer.
 */
package cz.etrzby.xml;

import java.math.BigDecimal;
import java.util.Date;

public class TrzbaDataType {

    private String dicPopl;
    private int idProvoz;
    private String idPokl;
    private String poradCis;
    private Date datTrzby;
    private BigDecimal celkTrzba;
    private BigDecimal zaklNepodlDph;
    private BigDecimal zaklDan1;
    private BigDecimal dan1;
    private BigDecimal zaklDan2;
    private BigDecimal dan2;
    private BigDecimal zaklDan3;
    private BigDecimal dan3;

    public TrzbaDataType withDicPopl(String value) {
        dicPopl = value;
        return this;
    }

    public TrzbaDataType withIdProvoz(int value) {
        idProvoz = value;
        return this;
    }

    public TrzbaDataType withIdPokl(String value) {
        idPokl = value;
        return this;
    }

    public TrzbaDataType withPoradCis(String value) {
        poradCis = value;
        return this;
    }

    public TrzbaDataType withDatTrzby(Date value) {
        datTrzby = value;
        return this;
    }

    public TrzbaDataType withCelkTrzba(BigDecimal value) {
        celkTrzba = value;
        return this;
    }

    public TrzbaDataType withZaklNepodlDph(BigDecimal value) {
        zaklNepodlDph = value;
        return this;
    }

    public TrzbaDataType withZaklDan1(BigDecimal value) {
        zaklDan1 = value;
        return this;
    }

    public TrzbaDataType withDan1(BigDecimal value) {
        dan1 = value;
        return this;
    }

    public TrzbaDataType withZaklDan2(BigDecimal value) {
        zaklDan2 = value;
        return this;
    }

    public TrzbaDataType withDan2(BigDecimal value) {
        dan2 = value;
        return this;
    }

    public TrzbaDataType withZaklDan3(BigDecimal value) {
        zaklDan3 = value;
        return this;
    }

    public TrzbaDataType withDan3(BigDecimal value) {
        dan3 = value;
        return this;
    }

    public String getDicPopl() {
        return dicPopl;
    }

    public int getIdProvoz() {
        return idProvoz;
    }

    public String getIdPokl() {
        return idPokl;
    }

    public String getPoradCis() {
        return poradCis;
    }

    public Date getDatTrzby() {
        return datTrzby;
    }

    public BigDecimal getCelkTrzba() {
        return celkTrzba;
    }

    public BigDecimal getZaklNepodlDph() {
        return zaklNepodlDph;
    }

    public BigDecimal getZaklDan1() {
        return zaklDan1;
    }

    public BigDecimal getDan1() {
        return dan1;
    }

    public BigDecimal getZaklDan2() {
        return zaklDan2;
    }

    public BigDecimal getDan2() {
        return dan2;
    }

    public BigDecimal getZaklDan3() {
        return zaklDan3;
    }

    public BigDecimal getDan3() {
        return dan3;
    }
}
