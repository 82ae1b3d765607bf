/*
 * Maps a discount reason row whose one text column can be read and changed; it is stored through
 * the inherited save().
 */
package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A reason the user can give for a discount.
 */
@Entity
@Table(name = "discountreason")
@Access(AccessType.FIELD)
public class DiscountReason extends AbstractVisiblyIdentifiedHibernateObject<DiscountReason> {

    private static final long serialVersionUID = 1L;

    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
