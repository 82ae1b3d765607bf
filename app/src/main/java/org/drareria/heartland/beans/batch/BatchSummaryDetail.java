/*
 * Holds one card type's line of a batch summary: for credit, debit, sales, returns and the total
 * it keeps a count and an amount, plus a tip total. All values are set once by the constructor and
 * only read after that, since the class has getters alone.
 */
package org.drareria.heartland.beans.batch;

/**
 * The counts and amounts of the open batch for one card type. Amounts are kept as the text they
 * were given.
 */
public class BatchSummaryDetail {

    private String cardType;
    /**
     * Counts are boxed Integers, so a count left out can be null and unboxing it would throw.
     */
    private Integer creditCount;
    private String creditAmount;
    private Integer debitCount;
    private String debitAmount;
    private Integer saleCount;
    private String saleAmount;
    private Integer returnCount;
    private String returnAmount;
    /**
     * Given as it stands and not computed from the other counts; nothing here checks that it is
     * their sum.
     */
    private Integer totalCount;
    private String totalAmount;
    /**
     * The tip appears only as one total, with no count and no split by kind.
     */
    private String totalGratuityAmount;

    /**
     * The arguments alternate Integer and String, so swapping a count with an amount does not
     * compile, but swapping two amounts, such as creditAmount and debitAmount, compiles and goes
     * unnoticed.
     */
    public BatchSummaryDetail(String cardType, Integer creditCount, String creditAmount, Integer debitCount, String debitAmount,
            Integer saleCount, String saleAmount, Integer returnCount, String returnAmount, Integer totalCount,
            String totalAmount, String totalGratuityAmount) {
        this.cardType = cardType;
        this.creditCount = creditCount;
        this.creditAmount = creditAmount;
        this.debitCount = debitCount;
        this.debitAmount = debitAmount;
        this.saleCount = saleCount;
        this.saleAmount = saleAmount;
        this.returnCount = returnCount;
        this.returnAmount = returnAmount;
        this.totalCount = totalCount;
        this.totalAmount = totalAmount;
        this.totalGratuityAmount = totalGratuityAmount;
    }

    public String getCardType() {
        return cardType;
    }

    public Integer getCreditCount() {
        return creditCount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public Integer getDebitCount() {
        return debitCount;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    public Integer getSaleCount() {
        return saleCount;
    }

    public String getSaleAmount() {
        return saleAmount;
    }

    public Integer getReturnCount() {
        return returnCount;
    }

    public String getReturnAmount() {
        return returnAmount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getTotalGratuityAmount() {
        return totalGratuityAmount;
    }
}
