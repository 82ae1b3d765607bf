/*
 * Root of the exported JSON document, holding an array of receipt groups that Jackson writes under
 * the key "Belege-Gruppe".
 */
package org.drareria.fiscal.at.DEP;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DEPExportFormat {
    
    @JsonProperty("Belege-Gruppe")
    protected DEPBelegDump[] belegPackage;

    public DEPBelegDump[] getBelegPackage() {
        return belegPackage;
    }

    public void setBelegPackage(DEPBelegDump[] belegPackage) {
        this.belegPackage = belegPackage;
    }
}
