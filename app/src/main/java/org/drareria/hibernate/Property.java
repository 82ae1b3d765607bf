/*
 * Maps one key/value row of the property table. Unlike the other entities it uses property access,
 * with the annotations on the getters, and the key string itself is the id, with no version
 * column.
 */
package org.drareria.hibernate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A key/value entry of the property table.
 */
@Entity
@Table(name = "property")
public class Property extends AbstractHibernateObject {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public Property() {
    }

    /**
     * Makes a new entry for the given key whose value stays null until setValue is called.
     */
    public Property(String key) {
        this.key = key;
    }

    // KEY is a reserved word in MariaDB
    @Id
    @Column(name = "pkey")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The value column holds up to 4000 characters.
     */
    @Column(name = "pvalue", length = 4000)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
