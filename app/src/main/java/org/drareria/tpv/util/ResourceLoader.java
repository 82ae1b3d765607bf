package org.drareria.tpv.util;

import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Resource;

/**
 * Reads the named resources (templates, terminal settings) from the database.
 */
public class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * @return the resource, or null if there is none of that name
     */
    public static Resource get(String name) {
        return HibernateUtil.getSession().get(Resource.class, name);
    }
}
