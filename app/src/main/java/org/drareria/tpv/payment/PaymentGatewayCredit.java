package org.drareria.tpv.payment;

import java.time.LocalDate;

import org.apache.log4j.Logger;
import org.drareria.hibernate.Credit;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.CurrencyUtils;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The till's own credits (gateway CREDIT), kept in the table credit. The credit's number is the
 * authorisation code: REFUND issues a credit of the total, valid for three years; AUTH_ONLY looks
 * a credit up (total: what is left on it, expiration date: yyyy-mm-dd); CAPTURE_ONLY takes the
 * total from it, leaving the new total, if nothing else was taken since it was looked up.
 */
public class PaymentGatewayCredit implements PaymentGateway {

    private static final Logger logger = Logger.getLogger(PaymentGatewayCredit.class.getName());

    private static final int VALIDITY_YEARS = 3;

    @Override
    public void execute(PaymentInfoMagcard payinfo) {
        Session session = HibernateUtil.openSession();
        Transaction ta = session.beginTransaction();
        try {
            switch (payinfo.getTransactionType()) {
                case REFUND:
                    issue(session, payinfo);
                    break;
                case AUTH_ONLY:
                    Credit found = lookUp(session, payinfo, LockMode.NONE);
                    if (found != null) {
                        payinfo.setTotal(found.getBalance());
                        payinfo.setExpirationDate(new java.sql.Date(found.getExpires().getTime()).toString());
                        payinfo.paymentOK(null);
                    }
                    break;
                case CAPTURE_ONLY:
                    Credit credit = lookUp(session, payinfo, LockMode.PESSIMISTIC_WRITE);
                    if (credit == null) {
                        break;
                    }
                    if (CurrencyUtils.compare(credit.getBalance() - payinfo.getTotal(), payinfo.getNewTotal()) != 0) {
                        payinfo.paymentError(AppLocal.getInstance().getIntString("message.creditchanged", credit.getId().toString()));
                    } else {
                        credit.setBalance(payinfo.getNewTotal());
                        payinfo.paymentOK(null);
                    }
                    break;
                default:
                    payinfo.paymentError(AppLocal.getInstance().getIntString("message.paymenttypenotsupported",
                            payinfo.getTransactionType().toString()));
            }
            ta.commit();
        } catch (HibernateException ex) {
            logger.error("Credit " + payinfo.getTransactionType() + " failed", ex);
            ta.rollback();
            payinfo.paymentError(AppLocal.getInstance().getIntString("message.crediterror"));
        } finally {
            session.close();
        }
    }

    private void issue(Session session, PaymentInfoMagcard payinfo) {
        Credit credit = new Credit();
        credit.setBalance(payinfo.getTotal());
        credit.setExpires(java.sql.Date.valueOf(LocalDate.now().plusYears(VALIDITY_YEARS)));
        session.save(credit);
        payinfo.setAuthorization(credit.getId().toString());
        payinfo.setExpirationDate(credit.getExpires().toString());
        payinfo.paymentOK(null);
    }

    /**
     * Finds the credit the authorisation names, if it can be redeemed; else the payment info
     * holds the error.
     *
     * @return the credit, or null
     */
    private Credit lookUp(Session session, PaymentInfoMagcard payinfo, LockMode lock) {
        Credit credit = null;
        try {
            credit = session.get(Credit.class, Integer.valueOf(payinfo.getAuthorization()), lock);
        } catch (NumberFormatException ex) {
            // not a credit number
        }
        if (credit == null) {
            payinfo.paymentError(AppLocal.getInstance().getIntString("message.creditunknown", payinfo.getAuthorization()));
            return null;
        }
        LocalDate expires = new java.sql.Date(credit.getExpires().getTime()).toLocalDate();
        if (!LocalDate.now().isBefore(expires)) {
            payinfo.paymentError(AppLocal.getInstance().getIntString("message.creditexpired", credit.getId().toString(),
                    expires.toString()));
            return null;
        }
        if (CurrencyUtils.compare(credit.getBalance(), 0.0) <= 0) {
            payinfo.paymentError(AppLocal.getInstance().getIntString("message.creditusedup", credit.getId().toString()));
            return null;
        }
        return credit;
    }

    /**
     * Gives back to the credit what a credit redeem took from it.
     *
     * @return false for other payments and a credit that is not there
     */
    @Override
    public Boolean cancelPayment(Payment payment) {
        if (!"creditredeem".equals(payment.getMethod())) {
            return false;
        }
        Session session = HibernateUtil.openSession();
        Transaction ta = session.beginTransaction();
        try {
            Credit credit = session.get(Credit.class, Integer.valueOf(payment.getAuth_code()), LockMode.PESSIMISTIC_WRITE);
            if (credit != null) {
                credit.setBalance(credit.getBalance() + Math.abs(payment.getAmount()));
            }
            ta.commit();
            return credit != null;
        } catch (HibernateException ex) {
            logger.error("Cannot give back credit redeem " + payment.getAuth_code(), ex);
            ta.rollback();
            return false;
        } finally {
            session.close();
        }
    }

    /**
     * @return false: the credits are in the till's database, there is nothing to transmit
     */
    @Override
    public boolean supportsReconciliation() {
        return false;
    }

    @Override
    public Boolean reconciliate() {
        return false;
    }

    @Override
    public Boolean reconciliateWithClosure() {
        return false;
    }

    /**
     * @return the panel that redeems a credit
     */
    @Override
    public PaymentPanel getInfoMagcardFactory(JPaymentNotifier notifier) {
        return new PaymentPanelCreditRedeem(notifier);
    }

    /**
     * There are no member cards with credits: does nothing.
     */
    @Override
    public void transmit(PaymentInfoMembercard payinfo) {
    }
}
