package org.drareria.fiscal.at.DEP;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.at.CashBoxUtils;
import org.drareria.fiscal.at.JSignatureGeneratorAT;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.tpv.util.Base64;

public class CreateDEPJsonFile {
    
    private CreateDEPJsonFile() {
        // Don't construct
    }
    
    /**
     * Exports the signed tickets of one host whose close date lies between date_from and date_to,
     * both ends inclusive. Returns false only when writing the file fails; query errors propagate.
     */
    public static boolean createDEPJsonFile(String path, String hostname, Date date_from, Date date_to) {
        File des_file = new File(path);
        
        // Unsigned tickets are excluded. "from" is bound as its day's start, "to" as its day's
        // last moment, so both whole days are in.
        Calendar to = Calendar.getInstance();
        to.setTime(date_to);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);
        String query_sig = "select signature from Ticket where dateClose >= :from and dateClose <= :to and host = :host and signature is not null order by number";
        List<String> signatures = HibernateUtil.getSession().createQuery(query_sig).setString("host", hostname).setDate("from", date_from).setTimestamp("to", to.getTime()).list();
        DEPExportFormat depjson = createDEP(signatures);
        
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(des_file, depjson);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(CreateDEPJsonFile.class.getName()).log(Level.WARN, "Cannot create DEP file", ex);
            return false;
        }
    }
    
    /**
     * All receipts go into a single group. Each stored value is converted from QR machine-code
     * form to JWS compact form. An empty list yields a group with an empty receipt array. The
     * certificate and the issuers above it are the signer's; without a signer or certificate they
     * are written as an empty string and an empty array.
     */
    private static DEPExportFormat createDEP(List<String> signature_list) {
        DEPExportFormat depExportFormat = new DEPExportFormat();
        DEPBelegDump[] belegDump = new DEPBelegDump[1];
        belegDump[0] = new DEPBelegDump();
        depExportFormat.setBelegPackage(belegDump);
        
        List<String> receiptsInJWSCompactRepresentation = new ArrayList<>();
        
        for (String signature: signature_list) {
            receiptsInJWSCompactRepresentation.add(CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(signature));
        }
        
        belegDump[0].setBelegeDaten(receiptsInJWSCompactRepresentation.toArray(new String[receiptsInJWSCompactRepresentation.size()]));
        belegDump[0].setSignatureCertificate("");
        belegDump[0].setCertificateChain(new String[0]);
        try {
            if (JSignatureGenerator.getInstance() instanceof JSignatureGeneratorAT) {
                JSignatureGeneratorAT generator = (JSignatureGeneratorAT) JSignatureGenerator.getInstance();
                Certificate certificate = generator.getSigningCertificate();
                if (certificate != null) {
                    belegDump[0].setSignatureCertificate(Base64.encodeBasic(certificate.getEncoded()));
                    List<String> chain = new ArrayList<>();
                    for (Certificate c : generator.getCertificateChain()) {
                        if (!c.equals(certificate)) {
                            chain.add(Base64.encodeBasic(c.getEncoded()));
                        }
                    }
                    belegDump[0].setCertificateChain(chain.toArray(new String[chain.size()]));
                }
            }
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(CreateDEPJsonFile.class.getName()).log(Level.WARN, "Cannot read the signing certificate", ex);
        }
        
        return depExportFormat;
    }
}
