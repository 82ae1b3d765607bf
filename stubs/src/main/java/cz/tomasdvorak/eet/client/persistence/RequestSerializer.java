/*
 * Stand-in for the request serializer of the EET client library, which can't be had here: turns
 * a request into one line of URL-encoded key=value pairs joined by '&' (no line breaks, so it can
 * be kept in a ticket signature line) and reads it back. The same text is the HTTP body sent to
 * the service. Keys are the EET attribute names; absent optional amounts are left out.
 */
package cz.tomasdvorak.eet.client.persistence;

import cz.etrzby.xml.TrzbaDataType;
import cz.etrzby.xml.TrzbaType;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RequestSerializer {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static String toString(TrzbaType request) {
        TrzbaDataType data = request.getData();
        StringBuilder sb = new StringBuilder();
        add(sb, "uuid_zpravy", request.getUuidZpravy());
        add(sb, "dat_odesl", formatDate(request.getDatOdesl()));
        add(sb, "prvni_zaslani", String.valueOf(request.isPrvniZaslani()));
        add(sb, "overeni", String.valueOf(request.isOvereni()));
        add(sb, "dic_popl", data.getDicPopl());
        add(sb, "id_provoz", String.valueOf(data.getIdProvoz()));
        add(sb, "id_pokl", data.getIdPokl());
        add(sb, "porad_cis", data.getPoradCis());
        add(sb, "dat_trzby", formatDate(data.getDatTrzby()));
        add(sb, "celk_trzba", amount(data.getCelkTrzba()));
        add(sb, "zakl_nepodl_dph", amount(data.getZaklNepodlDph()));
        add(sb, "zakl_dan1", amount(data.getZaklDan1()));
        add(sb, "dan1", amount(data.getDan1()));
        add(sb, "zakl_dan2", amount(data.getZaklDan2()));
        add(sb, "dan2", amount(data.getDan2()));
        add(sb, "zakl_dan3", amount(data.getZaklDan3()));
        add(sb, "dan3", amount(data.getDan3()));
        add(sb, "pkp", request.getPkp());
        add(sb, "bkp", request.getBkp());
        return sb.toString();
    }

    public static TrzbaType fromString(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            throw new IllegalArgumentException("No serialized request");
        }
        Map<String, String> values = new HashMap<String, String>();
        try {
            for (String pair : serialized.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Malformed serialized request: " + pair);
                }
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        TrzbaDataType data = new TrzbaDataType()
                .withDicPopl(required(values, "dic_popl"))
                .withIdProvoz(Integer.parseInt(required(values, "id_provoz")))
                .withIdPokl(required(values, "id_pokl"))
                .withPoradCis(required(values, "porad_cis"))
                .withDatTrzby(parseDate(required(values, "dat_trzby")))
                .withCelkTrzba(new BigDecimal(required(values, "celk_trzba")))
                .withZaklNepodlDph(optionalAmount(values, "zakl_nepodl_dph"))
                .withZaklDan1(optionalAmount(values, "zakl_dan1"))
                .withDan1(optionalAmount(values, "dan1"))
                .withZaklDan2(optionalAmount(values, "zakl_dan2"))
                .withDan2(optionalAmount(values, "dan2"))
                .withZaklDan3(optionalAmount(values, "zakl_dan3"))
                .withDan3(optionalAmount(values, "dan3"));
        String datOdesl = values.get("dat_odesl");
        return new TrzbaType()
                .withUuidZpravy(values.get("uuid_zpravy"))
                .withDatOdesl(datOdesl == null ? null : parseDate(datOdesl))
                .withPrvniZaslani(Boolean.parseBoolean(values.get("prvni_zaslani")))
                .withOvereni(Boolean.parseBoolean(values.get("overeni")))
                .withData(data)
                .withPkp(values.get("pkp"))
                .withBkp(values.get("bkp"));
    }

    private static void add(StringBuilder sb, String key, String value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        try {
            sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String amount(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    private static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date parseDate(String value) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in serialized request: " + value, e);
        }
    }

    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Serialized request lacks " + key);
        }
        return value;
    }

    private static BigDecimal optionalAmount(Map<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? null : new BigDecimal(value);
    }
}
