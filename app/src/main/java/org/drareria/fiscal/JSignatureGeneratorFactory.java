/*
 * Builds the signing generator for the country code in fiscal.country. The new object is not kept
 * here, so JSignatureGenerator.getInstance returns only what is stored in its static field.
 */
package org.drareria.fiscal;

import org.drareria.basic.BasicException;
import org.drareria.fiscal.at.JSignatureGeneratorAT;
import org.drareria.fiscal.cz.JSignatureGeneratorCZ;
import org.drareria.resources.AppConfig;

public class JSignatureGeneratorFactory {

    private JSignatureGeneratorFactory() {
        // Do nothing
    }

    public static void createInstance() throws BasicException {
        // An unset property makes this switch on a null string throw NullPointerException; DE and
        // unknown codes construct nothing.
        switch (AppConfig.getInstance().getProperty("fiscal.country")) {
            case "AT":
                new JSignatureGeneratorAT();
                break;
            case "CZ":
                new JSignatureGeneratorCZ();
                break;
            case "DE":
                /* not implemented yet */
                break;
        }
    }

}
