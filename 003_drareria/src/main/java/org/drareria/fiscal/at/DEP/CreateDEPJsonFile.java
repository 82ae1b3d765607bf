package org.drareria.fiscal.at.DEP;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.fiscal.at.CashBoxUtils;
import org.drareria.hibernate.HibernateUtil;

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
        
        // Unsigned tickets are excluded.
        String query_sig = "select signature from Ticket where dateClose >= :from and dateClose <= :to and host = :host and signature is not null";
        List<String> signatures = HibernateUtil.getSession().createQuery(query_sig).setString("host", hostname).setDate("from", date_from).setDate("to", date_to).list();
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
     * certificate fields are written as an empty string and an empty array.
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
        
        return depExportFormat;
    }
}
