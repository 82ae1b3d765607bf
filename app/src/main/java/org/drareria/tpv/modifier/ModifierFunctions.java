/*
 * Applies price, tax, quantity and description modifiers to one ticket line, and each public
 * method hands back that line, so calls can be chained or driven from script text such as the
 * "modfuncs." expression that buyNmodifyNext evaluates against this object. Discounts work out a
 * new net sell price from the line's tax rate and amount. Tax shifts look up rates in a static
 * map, so each constructor call replaces it for every instance. Some operations read the parent
 * ticket, query Hibernate DAOs or open Swing dialogs, and a line is marked for removal by clearing
 * its created-at date.
 */
package org.drareria.tpv.modifier;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.drareria.backoffice.JBackofficeRequests;
import org.drareria.basic.BasicException;
import org.drareria.gui.panels.JFrmTPV;
import org.drareria.hibernate.CustomerDiscounts;
import org.drareria.hibernate.CustomerGroup;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Product;
import org.drareria.hibernate.Reservation;
import org.drareria.hibernate.SpecialPrice;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TicketLine;
import org.drareria.logging.AuditLogging;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.panelsales.multi.SlotSelectionDialog;
import org.drareria.tpv.util.CronExpression;
import org.drareria.tpv.util.CurrencyUtils;

public class ModifierFunctions {

    /**
     * The line that every method changes and returns; buyNmodifyNext may replace it with the
     * object its script returns.
     */
    private TicketLine m_ticketline;
    /**
     * Tax lookup keyed by tax id, read by taxShift, priceAndTaxShift and taxShiftKeepPrice; it is
     * static, so the map passed to the latest constructor call is the one all instances see.
     */
    private static HashMap<Integer, Tax> m_taxes = new HashMap<>();

    public ModifierFunctions(TicketLine oTicketline, ModifierTimers oTimers, HashMap<Integer, Tax> mTaxes) {
        m_ticketline = oTicketline;
        m_taxes = mTaxes;
    }

    /**
     * Puts the line back to its unmodified state: the combined products string is cleared and the
     * sell price is copied from the original price, even when no product is set. With a product,
     * the taxes are reloaded from it: the full tax set in combined-tax mode, or else the single
     * tax and its rate.
     */
    public void resetTicketline() {

        m_ticketline.setComProducts(null);
        m_ticketline.setPriceSell(m_ticketline.getPriceOrig());

        if (m_ticketline.getProduct() == null) {
            return;

        }
        if (AppConfig.getInstance().useCombinedTax()) {
            m_ticketline.assignTaxes(m_ticketline.getProduct().getTaxes());
        } else {
            m_ticketline.setTax(m_ticketline.getProduct().getTax());
            m_ticketline.setTaxRate(m_ticketline.getProduct().getTax().getRate());
        }
    }

    /**
     * Takes a percentage off the current net sell price with no rounding, e.g. 100 with a rate of
     * 15 becomes 85. The rate is a percent, not a fraction, and a negative rate raises the price.
     * Protected lines and lines without a sell price come back unchanged.
     */
    public TicketLine discount(double discountRate) {

        Double base_price = m_ticketline.getPriceSell();

        if (m_ticketline.getProtect() == true || base_price == null) {
            return m_ticketline;
        }

        double percentRate = discountRate;
        percentRate /= 100;
        m_ticketline.setPriceSell(base_price * (1.0 - percentRate));

        return m_ticketline;
    }

    /**
     * Rounds the gross unit price rather than the net one. Example: net 10 at tax rate 0.2 is 12
     * gross; a 10 percent discount gives 10.8, which is rounded by CurrencyUtils.round with the
     * cent argument, then divided by 1.2 to give a net price of 9.0.
     */
    public TicketLine discountFromItem(double discountRate, int cent) {

        Double base_price = m_ticketline.getPriceSell();

        if (m_ticketline.getProtect() == true || base_price == null) {
            return m_ticketline;
        }

        double percentRate = discountRate;
        percentRate /= 100;
        double grossPrice = base_price * (1 + m_ticketline.getTaxRate());
        m_ticketline.setPriceSell(CurrencyUtils.round(grossPrice * (1.0 - percentRate), cent) / (1 + m_ticketline.getTaxRate()));

        return m_ticketline;
    }

    /**
     * Method is currently running in discount() method.
     *
     * @param discountRate
     * @param cent
     * @return
     */
    public TicketLine discountFromLineTotal(double discountRate, int cent) {

        // The rounding here applies to the whole gross line total, not the unit price. Example:
        // net 10, tax rate 0.2 and amount 3 give a gross total of 36; 10 percent off gives 32.4,
        // which is rounded and then divided by 1.2 and by 3 to give 9.0 net per unit.
        Double base_price = m_ticketline.getPriceSell();

        if (m_ticketline.getProtect() == true || base_price == null) {
            return m_ticketline;
        }

        double percentRate = discountRate;
        percentRate /= 100;
        double grossTotal = base_price * (1 + m_ticketline.getTaxRate()) * m_ticketline.getAmount();
        double roundedTotal = CurrencyUtils.round(grossTotal * (1.0 - percentRate), cent);
        m_ticketline.setPriceSell(roundedTotal / (1 + m_ticketline.getTaxRate()) / m_ticketline.getAmount());

        return m_ticketline;
    }

    /**
     * The protection and null-price checks happen inside discountFromLineTotal, so protected lines
     * stay unchanged here too.
     */
    public TicketLine discount(double discountRate, int cent) {

        discountFromLineTotal(discountRate, cent);
        return m_ticketline;
    }

    /**
     * Flips the sign on each call, so calling it twice restores the amount. Lines without a
     * product are left alone.
     */
    public TicketLine revertAmount() {
        if (m_ticketline.getProduct() != null) {
            m_ticketline.setAmount(-m_ticketline.getAmount()); // negate the amount
        }
        return m_ticketline;
    }

    /**
     * Unlike revertAmount, repeated calls give the same result: 3 becomes -3 and -3 stays -3.
     */
    public TicketLine setNegativeAmount() {
        if (m_ticketline.getProduct() != null) {
            m_ticketline.setAmount(-Math.abs(m_ticketline.getAmount())); // make sure its negative
        }

        return m_ticketline;
    }

    /**
     * Use discount() instead.
     *
     * @param discountRate
     * @param cent
     * @return
     */
    public TicketLine discountX(double discountRate, int cent) {

        // Uses the same line-total rounding as discountFromLineTotal, but there is no protection
        // or null-price check, so protected lines are discounted as well.
        double percentRate = discountRate;
        percentRate /= 100;
        double priceSell = m_ticketline.getPriceSell();
        
        double grossTotal = priceSell * (1.0 + m_ticketline.getTaxRate()) * m_ticketline.getAmount();
        double roundedTotal = CurrencyUtils.round(grossTotal * (1.0 - percentRate), cent);
        m_ticketline.setPriceSell(roundedTotal / (1.0 + m_ticketline.getTaxRate()) / m_ticketline.getAmount());

        return m_ticketline;
    }

    /**
     * Use discount(double discountRate) instead.
     *
     * @param discountRate
     * @return 
     */
    public TicketLine discountX(double discountRate) {

        // Uses the same arithmetic as discount(double), but it also changes protected lines.
        double percentRate = discountRate;
        percentRate /= 100;
        m_ticketline.setPriceSell(m_ticketline.getPriceSell() * (1.0 - percentRate));

        return m_ticketline;
    }

    //Shifts the price entries which are on the product
    
    public TicketLine priceShift(int index) {

        // Index 0, 1 or 2 selects one of the product's three sell prices. Any other index, or a
        // null price in the chosen slot, leaves the line unchanged. Both the sell price and the
        // original price are set, so a later resetTicketline returns to the shifted price rather
        // than the earlier one.
        if (m_ticketline.getProduct() != null) {

            Double price = null;

            switch (index) {
                case 0:
                    price = m_ticketline.getProduct().getPriceSell();
                    break;
                case 1:
                    price = m_ticketline.getProduct().getPriceSell_1();
                    break;
                case 2:
                    price = m_ticketline.getProduct().getPriceSell_2();
                    break;
            }
            if (price != null) {
                m_ticketline.setPriceSell(price);
                m_ticketline.setPriceOrig(price);
            }
        }
        return m_ticketline;
    }

    public TicketLine taxShift(int taxId) {
        if (m_ticketline.getProduct() == null) {
            return m_ticketline;
        }

        // Only single-tax lines can be shifted; in combined-tax mode the line is returned as it
        // was.
        if (AppConfig.getInstance().useCombinedTax()) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Not implemented for combined tax");
            return m_ticketline;
        }

        Tax tax = m_taxes.get(taxId);
        try {
            // The rate first: a tax id missing from the map then leaves the line's tax and rate as
            // they were.
            m_ticketline.setTaxRate(tax.getRate());
            m_ticketline.setTax(tax);
        } catch (RuntimeException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Unhandled Exception: " + e.getMessage(), e);
        }

        return m_ticketline;
    }

    /**
     * Shifts price and taxes at the same time. Multiplies given price, because
     * its gross and has tax rates in it.
     *
     * @param price_index
     * @param tax_index
     * @return
     */
    public TicketLine priceAndTaxShift(int price_index, int tax_index) {
        // The price is shifted before the combined-tax check, so in combined-tax mode the price
        // still changes but the tax does not.
        priceShift(price_index);
        if (AppConfig.getInstance().useCombinedTax()) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Not implemented for combined tax");
            return m_ticketline;
        }

        // Converts the net price so that the gross stays the same, using the line's current rate
        // before it is replaced. Example: net 10 at 0.2 is 12 gross; with a new rate of 0.1 the
        // net becomes 12 / 1.1, about 10.909. Unlike taxShiftKeepPrice, the original price is also
        // set, so resetTicketline keeps the converted value.
        Double rateNew = m_taxes.get(tax_index).getRate();
        Double priceSellNew = m_ticketline.getPriceSell() * (1 + m_ticketline.getTaxRate()) / (1 + rateNew);
        m_ticketline.setPriceSell(priceSellNew);
        m_ticketline.setPriceOrig(priceSellNew);
        m_ticketline.setTax(m_taxes.get(tax_index));
        m_ticketline.setTaxRate(rateNew);

        return m_ticketline;
    }

    /**
     * a method that adjusts tax rate and price, but the resulting sum will
     * remain the same. (Because the price includes tax, only the tax share
     * of the gross price changes.)
     *
     * @param taxId
     * @return
     */
    public TicketLine taxShiftKeepPrice(int taxId) {
        if (m_ticketline.getProduct() == null) {
            return m_ticketline;
        }

        if (AppConfig.getInstance().useCombinedTax()) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Not implemented for combined tax");
            return m_ticketline;
        }

        // Example: net 10 at rate 0.19 is 11.9 gross; with a new rate of 0.07 the net becomes 11.9
        // / 1.07, about 11.121, so the gross is still 11.9. The original price is not changed, so
        // resetTicketline brings back the old net price.
        Double rateNew = m_taxes.get(taxId).getRate();

        Double priceSellNew = m_ticketline.getPriceSell() * (1 + m_ticketline.getTaxRate()) / (1 + rateNew);
        m_ticketline.setPriceSell(priceSellNew);
        m_ticketline.setTax(m_taxes.get(taxId));
        m_ticketline.setTaxRate(rateNew);

        return m_ticketline;
    }

    /**
     * A discount stored for this customer and product wins. Only when none exists is the
     * customer's group looked up for this product. The stored discount is a fraction, not a
     * percent, and it applies to the product's base sell price, not the line's current price, so
     * it replaces any earlier price change: a price of 20 with 0.25 becomes 15.
     */
    public TicketLine customerDiscount() {
        if (m_ticketline.getParent().getCustomer() == null
                || m_ticketline.getProduct() == null) {
            return m_ticketline;
        }


        CustomerDiscounts discount = HibDAOFactory.getCustomerDiscountsDAO().getUnique(
                Restrictions.eq("customer", m_ticketline.getParent().getCustomer()),
                Restrictions.eq("product", m_ticketline.getProduct()));
        if (discount == null) {
            CustomerGroup cgroup = m_ticketline.getParent().getCustomer().getGroup();
            if (cgroup != null) {
                discount = HibDAOFactory.getCustomerDiscountsDAO().getUnique(
                        Restrictions.eq("customergroup", cgroup),
                        Restrictions.eq("product", m_ticketline.getProduct()));
            }
        }

        if (discount != null) {
            double priceSell = m_ticketline.getProduct().getPriceSell();

            m_ticketline.setPriceSell(priceSell * (1.0 - discount.getDiscount()));
        }

        return m_ticketline;
    }

    public TicketLine specialPrice(int mod) {

        // Set once a special price has been applied; when it stays false the mod bit is toggled in
        // the line's modifier mask.
        boolean modified = false;

        if (m_ticketline.getProduct() == null) {
            // XOR toggles the bit, so the same mod value applied twice cancels out.
            m_ticketline.setModifiers(m_ticketline.getModifiers() ^ mod);
            return m_ticketline;
        }
        //open and commit a transaction on a new session
        Session sess = HibernateUtil.getNewSession();
        Transaction ta = sess.beginTransaction();
        ta.commit();

        // Entries come newest end date first, so the first match in the loop below is the one
        // whose date_to is latest.
        List<SpecialPrice> priceEntries = HibDAOFactory.getSpecialPriceDAO().get(
                Order.desc("date_to"), 
                Restrictions.eq("product", m_ticketline.getProduct()));
        
        for (SpecialPrice special : priceEntries) {
            boolean valid = isInInterval(special);
            boolean timer = isSatisfied(special.getTimer());
            // isSatisfied returns false for a null timer, so the explicit null test lets entries
            // with no timer match on dates alone. An empty timer string is not null and fails
            // isSatisfied, so such entries are skipped.
            if (valid && (timer || special.getTimer() == null)) {
                m_ticketline.setPriceSell(special.getPriceSell());
                m_ticketline.setPriceBuy(special.getPriceBuy());
                modified = true;
                break;
            }
        }
        if (!modified) {
            m_ticketline.setModifiers(m_ticketline.getModifiers() ^ mod);
        }


        return m_ticketline;
    }

    public TicketLine addComProducts(String codes) {

        // Single quotes become double quotes before the text is stored. The marker FROM_PRODUCT
        // takes the codes from the product's unit type instead.
        String codestr = codes.replace('\'', '"');
        if (codestr != null) {
            Product p = m_ticketline.getProduct();
            String c = ("FROM_PRODUCT".equals(codestr) && p != null) ? p.getUnitType() : codestr;
            // now cut Modifier Data from amounts and put it in ticketline
            int i = c.indexOf(";MOD;");
            // Only cuts when the marker is after the first character; a string that starts with
            // ";MOD;" is kept whole.
            if (i > 0) {
                c = c.substring(0, i);
            }
            // New codes go in front of any existing ones with a ";" separator, e.g. existing "A"
            // and codes "B;MOD;5" give "B;A".
            String codestring = (m_ticketline.getComProducts() != null) ? ";" + m_ticketline.getComProducts() : "";
            m_ticketline.setComProducts(c.concat(codestring));
        }

        return m_ticketline;
    }

    public TicketLine sellUnit(double factor) {

        Product product = m_ticketline.getProduct();
        // Acts only on products that are not combined products and whose unit type contains
        // "MOD;". Any failure while reading the string is logged, and changes already made to the
        // line stay in place.
        if (product != null && !product.isCom()) {

            try {
                String code = product.getUnitType();

                if (code != null && code.contains("MOD;")) {
                    // Example: a unit type "X;MOD;2.5;A;B" leaves "2.5;A;B"; its first field is
                    // the price, and the rest becomes the combined products string "A;B".
                    code = code.substring(code.indexOf("MOD;") + 4);
                    //to keep the com_string alive, we need to write the first number even so its one.
                    String[] parts = code.split(";");
                    //keep price and set unit
                    if (parts[0].length() > 0) {
                        Double price = Double.valueOf(parts[0]); //is the modified price
                        // A factor of 1 takes the price from the code string, a factor of 0 keeps
                        // the current price, and any other factor scales the current sell price,
                        // e.g. 2 turns 2.5 into 5.0.
                        if (factor == 1) {
                            m_ticketline.setPriceSell(price);
                        } else {
                            if (factor != .0) {
                                m_ticketline.setPriceSell(factor * m_ticketline.getPriceSell());
                            }
                        }
                    }
                    //now cut the price from amounts and leave the COM string
                    code = code.substring(code.indexOf(';') + 1);

                    // modify quantity!!
                    m_ticketline.setComProducts(code);
                    // The previous amount is kept on the line before the amount is replaced by the
                    // product's unit count; a null unit count leaves the amount unchanged.
                    m_ticketline.setOldAmount(m_ticketline.getAmount());
                    Double amount = product.getUnits();
                    if (amount != null) {
                        m_ticketline.setAmount(amount);
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(this.getClass().getName()).warn("Can't read modifier code string");
            }
        }
        return m_ticketline;
    }

    public TicketLine buyNgetOneFree(int n, String descmod) {

        String mod = (descmod != null) ? descmod.replace('\'', '"') : null;

        // intValue drops fractions, so a counted amount of 2.5 is tested as 2.
        int count = countProducts().intValue();
        // With n = 2 every third unit is free: a count of 3 or 6 matches, 4 does not. A zero or
        // negative count never matches.
        if (count > 0 && count % (n + 1) == 0) {
            m_ticketline.setPriceSell(0.0);
            if (mod != null) {
                // The text "pre;X" puts X in front of the description and "post;X" puts it after;
                // any other first field leaves the description alone.
                String s[] = mod.split(";");

                if (null != s[0]) {
                    switch (s[0]) {
                        case "pre":
                            m_ticketline.setDescription(s[1] + m_ticketline.getDescription());
                            break;
                        case "post":
                            m_ticketline.setDescription(m_ticketline.getDescription() + s[1]);
                            break;
                    }
                }
            }
        }
        return m_ticketline;
    }

    public TicketLine buyNmodifyNext(int n, String mod, String descmod) {

        // Single quotes are turned into double quotes so string arguments in the mod text can be
        // written with single quotes and still be Java string literals for beanshell.
        String m = mod.replace('\'', '"');

        int count = countProducts().intValue();
        // Uses the same count rule as buyNgetOneFree, e.g. with n = 1 every second unit is
        // changed.
        if (count > 0 && count % (n + 1) == 0) {
            if (descmod != null) {
                String dmod = descmod.replace('\'', '"');
                String s[] = dmod.split(";");

                if (null != s[0]) {
                    switch (s[0]) {
                        case "pre":
                            m_ticketline.setDescription(s[1] + m_ticketline.getDescription());
                            break;
                        case "post":
                            m_ticketline.setDescription(m_ticketline.getDescription() + s[1]);
                            break;
                    }
                }
            }
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");

                // Binding this object as modfuncs lets mod name any public method here, e.g.
                // "discount(50)" runs discount on this line.
                script.put("modfuncs", this);

                // The script's result replaces the held line, so mod must end in a call that
                // returns a TicketLine. A script error is logged, and any description change made
                // above stays.
                m_ticketline = (TicketLine) script.eval("modfuncs." + m);
            } catch (ScriptException e) {
                Logger.getLogger(this.getClass().getName()).
                        log(Level.WARN, "Error while parsing Ticket.Modifiers: " + e.getMessage());
            }
        }
        return m_ticketline;
    }

    public TicketLine buyNgetOneFree(int n) {
        return buyNgetOneFree(n, null);
    }

    public TicketLine buyNmodifyNext(int n, String mod) {
        return buyNmodifyNext(n, mod, null);
    }

    public TicketLine toggleAccountingLevels(int mask) {
        Product prod = m_ticketline.getProduct();
        if (prod == null) {
            return m_ticketline;
        }
        m_ticketline.getProduct().getAccountingLevel();


        return m_ticketline;
    }

    public TicketLine warnLockedProduct() {
        Product prod = m_ticketline.getProduct();
        // Nothing happens unless the product has an availability end time that lies in the past.
        if (prod == null || prod.getTimed_availability_to() == null
                || new Date().after(prod.getTimed_availability_to()) == false) {
            return m_ticketline;
        }

        Product rep = null;
        // A replacement is offered only once its date has been reached; !before means now is at or
        // after repl_date.
        if (prod.getRepl_date() != null && !new Date().before(prod.getRepl_date())) {
            rep = prod.getReplacement();
        }
        // When the user accepts, the product, tax, description and prices are copied from the
        // replacement. Otherwise the line is marked for removal by clearing its created-at date.
        if (LockedProductDialog.showDialog(rep) == true) {
            m_ticketline.setProduct(rep);
            m_ticketline.setTax(rep.getTax());
            m_ticketline.setTaxRate(rep.getTax().getRate());
            // and update some data
            m_ticketline.setDescription(rep.getName());
            m_ticketline.setPriceBuy(rep.getPriceBuy());
            m_ticketline.setPriceSell(rep.getPriceSell());

        } else {
            m_ticketline.setCreated_at(null); // Delete this line
        }

        return m_ticketline;
    }

    public TicketLine protectLine() {

        // Protected lines are skipped by discount, discountFromItem, discountFromLineTotal and
        // activateVoucher.
        m_ticketline.setProtect(Boolean.TRUE);

        return m_ticketline;
    }

    public TicketLine activateVoucher() {
        // Option indexes drive the flow below: 0 is OK, 1 is CANCEL, and 2 is the free option,
        // which is added only for users with the free-voucher permission.
        if (m_ticketline.getProtect() == false) {
            List<Object> options = new ArrayList<>(2);
            options.add(AppLocal.getInstance().getIntString("ModifierFunctions.OK.text"));
            options.add("CANCEL");
            if (JFrmTPV.getActiveUser().hasPermission("Perm.FreeVoucher")) {
                options.add(AppLocal.getInstance().getIntString("ModifierFunctions.Free.text"));
            }
            JPanel panel = new JPanel();
            panel.add(new JLabel(AppLocal.getInstance().getIntString("message.scanvoucher")));
            JTextField textField = new JTextField(40);
            panel.add(textField);
            int choice = JOptionPane.showOptionDialog(null, panel, null,
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                    options.toArray(), null);

            try {

                String vid = textField.getText();
                // Cancel, closing the dialog or leaving the field empty all delete the line and
                // contact no backend.
                if (vid.isEmpty() || choice == 1 || choice == JOptionPane.CLOSED_OPTION) {
                    m_ticketline.setCreated_at(null); // just delete the line item
                    return m_ticketline;
                }

                JBackofficeRequests backoffice = new JBackofficeRequests(AppConfig.getInstance().getVoucherURI());

                // Only the scanned text before the first ";" is sent as the voucher id, e.g.
                // "V123;extra" sends "V123", along with the active user's id.
                String ret = backoffice.activateVoucher(vid.split(";")[0], JFrmTPV.getActiveUser().getId());

                // The reply is matched without regard to case. An OK reply protects the line so
                // later prompts and discounts leave it alone, fixes the amount at 1 and, for the
                // free option, sets the price to 0. Any other reply is shown through a localized
                // "voucher." key built from the lowercased reply, and the line is deleted.
                switch (ret.toUpperCase()) {
                    case "OK":
                        m_ticketline.setProtect(Boolean.TRUE);
                        m_ticketline.setAmount(1d);
                        if (choice == 2) {
                            m_ticketline.setPriceSell(0d);
                        }
                        break;
                    default:
                        JOptionPane.showMessageDialog(null, 
                                AppLocal.getInstance().getIntString("message.novoucher", 
                                AppLocal.getInstance().getIntString("voucher." + ret.toLowerCase())));
                        m_ticketline.setCreated_at(null);
                }

            } catch (BasicException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Could not activate voucher: " + ex.getMessage());
                JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.novoucher", ex.getMessage()));
                m_ticketline.setCreated_at(null);

            }
        }
        return m_ticketline;
    }

    /**
     * creates a new reservation on a purchase
     * 1 jump-slot
     */
    public TicketLine createSlotReservation(int slot_type) {

        // Without this check, applying the modifier again would create a second reservation for
        // the same line.
        if (m_ticketline.getReserved()) {
            return m_ticketline;  // this reservation was already written
        }
        
        Reservation res = new Reservation();
        //check if we have a date
        Date slotStart = m_ticketline.getParent().returnReservationDate();
        
        // The ticket's own reservation date takes precedence; the slot dialog is shown only when
        // the ticket has none, and cancelling it deletes the line.
        if (slotStart == null){
            slotStart = SlotSelectionDialog.showDialog(null);
        }
        if (slotStart == null) {
            m_ticketline.setCreated_at(null); //we delete the line
            return m_ticketline;
        }
        
        try {
            // A ticket without a customer, or any other failure here, is ignored, and the
            // reservation is created without a customer name.
            try{
                res.setCustomer(m_ticketline.getParent().getCustomer().getName());
            }catch(Exception e){
                
            }
            //get reservation data from ticketline
            res.setReservationDate(slotStart);
            res.setDescription(m_ticketline.getComment());
            // Chairs is the rounded line amount and slots is the rounded product unit count.
            res.setChairs((int) Math.round(m_ticketline.getAmount()));
            int units = (int) Math.round(m_ticketline.getProduct().getUnits());
            res.setSlots(units); //number of continuous slots
            String utype = m_ticketline.getProduct().getUnitType();
            // The slot length is the number after the first "_" in the unit type, e.g. "slot_15"
            // gives 15. A missing part or a non-number goes to the catch below and the line is not
            // marked reserved.
            int len = Integer.parseInt(utype.split("_")[1]);
            res.setSlotLength(len);
            res.setCreated_at(new Date()); 
            
            switch (slot_type) {
                case 1:
                    // Saving the line in the current Hibernate session gives it an id, which
                    // becomes the reservation's resource id. Other slot types build the
                    // reservation but never attach it to the line.
                    res.setResourceType("jump_slot");
                    //for getting an Ticketline-ID
                    HibernateUtil.getSession().save(m_ticketline);
                    //set resource id to this data 
                    res.setResource_id(m_ticketline.getId());
                    //save into Reservation
                    m_ticketline.setReservation(res);
                    break;
                default:
                    break;
            }

            // Reached only when nothing above threw, so a failed attempt can be retried on a later
            // call.
            m_ticketline.setReserved(true); //making sure it writes once
            

            
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | HibernateException e) {
            AuditLogging.getInstance().traceMsg("Create slot reservation failed: " + e.getMessage());
        }

        // Only replaces an existing due-delivery date with the slot start; a ticket without one
        // does not get one.
        if (m_ticketline.getParent().getDateDueDelivery() != null)
            m_ticketline.getParent().setDateDueDelivery(slotStart); //set timer to time of slot!!
        
        return m_ticketline;
    }

    /**
     * Checks whether the evaluation date lies within the date range of the
     * special price.
     */
    private boolean isInInterval(SpecialPrice oSpecial, Date evaldate) {

        // Missing bounds default to midnight of the evaluation day, so an open start accepts any
        // earlier date.
        Date from = oSpecial.getDate_from();
        if (from == null) {
            from = stripTime(evaldate);
        }
        Date to = oSpecial.getDate_to();
        if (to == null) {
            to = stripTime(evaldate);
        }

        // When both bounds fall exactly at midnight the comparison is by day; otherwise it is by
        // minute. Both bounds are inclusive, so from and to at midnight of the same day match that
        // whole day because the evaluation date is cut back to that midnight.
        boolean date_only = dateOnly(from) && dateOnly(to);

        DateFormat df = date_only ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date today = evaldate;

        try {
            today = df.parse(df.format(today)); // strip seconds down.
        } catch (ParseException ex) {
            Logger.getLogger(ModifierFunctions.class.getName()).log(Level.WARN, null, ex);
            today = null;
        }
        return (from.compareTo(today) <= 0 && to.compareTo(today) >= 0);
    }

    /**
     * Evaluates against the current time.
     */
    private boolean isInInterval(SpecialPrice oSpecial) {
        return isInInterval(oSpecial, new Date());
    }

    private boolean isSatisfied(String timecode, Date dEvalDate) {

        Date evaldate;
        // The date passed in is used only when the configuration asks for evaluation by creation
        // time; otherwise the current time is used. The one-argument overload passes the current
        // time, so both cases give now for calls made in this class.
        if (AppConfig.getInstance().evalModifierTimersByCreatedAt() == true) {
            evaldate = dEvalDate;
        } else {
            evaldate = new Date();
        }


        boolean ret = false;

        if (timecode == null || timecode.isEmpty()) {
        } else {
            // Several cron expressions may be joined with ";"; any one match is enough.
            // Expressions that fail to parse or are unsupported are logged and skipped, and the
            // rest are still checked. A null or empty timecode gives false.
            String[] cron_exp = timecode.split(";");
            for (String exp : cron_exp) {
                try {
                    CronExpression cron = new CronExpression(exp);
                    if (cron.isSatisfiedBy(evaldate)) {
                        ret = true;
                    }
                } catch (ParseException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Could not parse timecode: " + timecode);
                } catch (UnsupportedOperationException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN, "timecode expression not supported: " + timecode + ", " + ex.getMessage());
                }
            }
        }

        return ret;
    }

    private boolean isSatisfied(String timecode) {
        return isSatisfied(timecode, new Date());
    }

    /**
     * Starts from this line's amount and adds the amount of every parent line with the same
     * product id, e.g. this line at 1 plus two matching lines at 1 and 2 gives 4. This line must
     * have a product, since its id is read for each comparison.
     */
    private Double countProducts() {
        List<TicketLine> lines = m_ticketline.getParent().getLines();
        Double amount = m_ticketline.getAmount();
        for (TicketLine line : lines) {
            if (line.getProduct() != null && line.getProduct().getId().equals(m_ticketline.getProduct().getId())) {
                amount = amount + line.getAmount();
            }
        }
        return amount;
    }
    /**
     * Returns midnight of the same day in the default time zone.
     */
    private Date stripTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * True only when the time of day is exactly midnight, down to the millisecond, in the default
     * time zone; isInInterval uses this to choose day or minute precision.
     */
    private boolean dateOnly(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.HOUR_OF_DAY) != 0) {
            return false;
        }
        if (cal.get(Calendar.MINUTE) != 0) {
            return false;
        }
        if (cal.get(Calendar.SECOND) != 0) {
            return false;
        }
        return (cal.get(Calendar.MILLISECOND) == 0);
    }

    private Date nextSlot(Date currentDate) {
        int slotLength = AppConfig.getInstance().getReservationSlotLength();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Rounds the minute up to the next multiple of the slot length, and it always moves
        // forward: with 15, 10:07 gives 7 + 15 - 7 = 15, so 10:15, and 10:15 itself gives 10:30.
        // Calendar carries overflow into the hour, so 10:50 gives minute 60, which is 11:00.
        // Milliseconds are not cleared.
        int min = cal.get(Calendar.MINUTE);
        //normal round-up function
        cal.set(Calendar.MINUTE, min + slotLength - (min % slotLength));
       
        // now strip down seconds
        cal.set(Calendar.SECOND, 0);

        return cal.getTime();
    }

}
