/*
 * Maps a login record row by field access: the user, the till's hostname and the time of the
 * login.
 */
package org.drareria.hibernate;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A login of a user on a till (hostname).
 */
@Entity
@Table(name = "logintime")
@Access(AccessType.FIELD)
public class Logintime extends AbstractVisiblyIdentifiedHibernateObject<Logintime> {

    private static final long serialVersionUID = 1L;

    /**
     * The userid column links the record to the user who logged in.
     */
    @ManyToOne
    @JoinColumn(name = "userid")
    private User drareria_user;
    private String hostname;
    @Temporal(TemporalType.TIMESTAMP)
    private Date created_at;
}
