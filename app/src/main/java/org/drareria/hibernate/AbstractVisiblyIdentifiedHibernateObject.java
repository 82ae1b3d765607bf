package org.drareria.hibernate;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.Hibernate;
import org.hibernate.annotations.GenericGenerator;

/**
 * A mapped entity with a generated UUID string id, a version for optimistic locking, and a number
 * that is shown to users (visibleId). Two entities are equal when they are of the same class and
 * have the same id, so rows read in different sessions compare equal.
 */
@MappedSuperclass
public abstract class AbstractVisiblyIdentifiedHibernateObject<T> extends AbstractHibernateObject {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer version;
    protected Integer visibleId;

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    @Column(length = 36)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Version
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVisibleId() {
        return visibleId;
    }

    public void setVisibleId(Integer visibleId) {
        this.visibleId = visibleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractVisiblyIdentifiedHibernateObject) || getId() == null) {
            return false;
        }
        AbstractVisiblyIdentifiedHibernateObject<?> other = (AbstractVisiblyIdentifiedHibernateObject<?>) o;
        return getId().equals(other.getId()) && Hibernate.getClass(this).equals(Hibernate.getClass(other));
    }

    @Override
    public int hashCode() {
        return getId() == null ? super.hashCode() : getId().hashCode();
    }
}
