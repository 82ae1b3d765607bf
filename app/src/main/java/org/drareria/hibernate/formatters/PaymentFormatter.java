/*
 * Wraps one Payment for printing. Getters pass its fields through, amounts go through the CURRENCY
 * or DOUBLE2 formats, and the card balance is read from the payment info only when it is a member
 * card. printCreditBarcode turns the authorization code into a thirteen-digit barcode string.
 */
package org.drareria.hibernate.formatters;

import org.drareria.format.Formats;
import org.drareria.hibernate.Payment;
import org.drareria.tpv.payment.PaymentInfo;
import org.drareria.tpv.payment.PaymentInfoMembercard;
import org.drareria.tpv.util.StringUtils;

public class PaymentFormatter {

    private final Payment payment;

    public PaymentFormatter(Payment payment) {
        this.payment = payment;
    }

    public PaymentInfo getPaymentInfo() {
        return payment.getPaymentInfo();
    }

    public String getMethod() {
        return payment.getMethod();
    }

    public Double getAmount() {
        return payment.getAmount();
    }

	public String printAmount() {
		return Formats.CURRENCY.formatValue(this.getAmount());
	}

	public String printsAmount() {
		return Formats.DOUBLE2.formatValue(this.getAmount());
	}


    public String printCardBalance() {
    	// Only member card payment info carries a closing balance; any other payment info,
    	// including null, fails the instanceof test and gives an empty string.
    	if (payment.getPaymentInfo() instanceof PaymentInfoMembercard) {
            PaymentInfoMembercard pim = (PaymentInfoMembercard) payment.getPaymentInfo();
            // The closing balance is held as a string and parsed here, so text that is not a
            // number makes Double.parseDouble throw NumberFormatException.
            return Formats.CURRENCY.formatValue(Double.parseDouble(pim.getClosingBalance()));
        }
        return "";
    }

    public String printsCardBalance() {
    	if (payment.getPaymentInfo() instanceof PaymentInfoMembercard) {
            PaymentInfoMembercard pim = (PaymentInfoMembercard) payment.getPaymentInfo();
            return Formats.DOUBLE2.formatValue(Double.parseDouble(pim.getClosingBalance()));
        }
        return "";
    }

    public Double getCardBalance() {
    	if (payment.getPaymentInfo() instanceof PaymentInfoMembercard) {
            PaymentInfoMembercard pim = (PaymentInfoMembercard) payment.getPaymentInfo();
            return Double.parseDouble(pim.getClosingBalance());
        }
        // For any other payment info this returns null, where the two print variants return an
        // empty string.
        return null;
    }

    public String getComment() {
        return StringUtils.encodeXML(payment.getComment());
    }

    public String getName() {
        return payment.getName();
    }

    public Integer getSerial() {
        return payment.getSerial();
    }

    public String getAuthCode() {
        return payment.getAuth_code();
    }

    /**
     * @return barcode string for payout
     */
    public String printCreditBarcode() {
        // Prefix 297 followed by the authorization code zero-padded to nine digits: code 4512
        // gives 297000004512, twelve digits, and the check digit makes thirteen. The code must
        // parse as an int, and one longer than nine digits lengthens the result.
        String code = String.format("297%09d", Integer.parseInt(getAuthCode()));
        return code + StringUtils.calcEANCheckDigit(code);
    }

    public String getHolderName() {
        return payment.getHolder_name();
    }

    public String getCardNumber() {
        return payment.getCard_number();
    }
}
