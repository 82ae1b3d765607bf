package org.drareria.hibernate;

import java.util.Date;

/**
 * An entity that records when it was created and last changed.
 */
public interface Auditable {

    public void setCreated_at(Date created_at);

    public void setUpdated_at(Date updated_at);
}
