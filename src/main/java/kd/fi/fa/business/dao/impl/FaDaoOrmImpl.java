package kd.fi.fa.business.dao.impl;

/**
 * ORM data access of the fixed-asset application.
 */
public class FaDaoOrmImpl {

    /**
     * Key under which a loaded object holds the id of its reference field, e.g. "depreuse" -> "depreuse_id".
     */
    public static String id(String field) {
        return field + "_id";
    }
}
