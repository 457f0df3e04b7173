/*
 * PostgreSQL dialect that adds two HQL functions, expanded to SQL when queries are rendered.
 * HibernateCellDaoImpl's heartbeat update relies on V_CURRENT_TIMESTAMP, which renders as bare
 * current_timestamp because the false flag drops the empty parentheses.
 */
package com.vmware.vcloud.common.persist.impl;

import org.hibernate.Hibernate;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;

/**
 * PostgreSQL with the HQL functions the program's queries use:
 * V_CURRENT_TIMESTAMP() is the database's current time, V_MILLISECONDS_BETWEEN(a, b) the
 * milliseconds from timestamp a to timestamp b.
 */
public class ExtendedPostgreSQLDialect extends PostgreSQLDialect {

   public ExtendedPostgreSQLDialect() {
      super();
      // Hibernate looks functions up by their lower-case name.
      registerFunction("v_current_timestamp",
            new NoArgSQLFunction("current_timestamp", Hibernate.TIMESTAMP, false));
      // ?1 and ?2 are the first and second HQL arguments, so V_MILLISECONDS_BETWEEN(a, b) becomes
      // (extract(epoch from (b - a)) * 1000); a b earlier than a gives a negative result.
      registerFunction("v_milliseconds_between",
            new SQLFunctionTemplate(Hibernate.LONG, "(extract(epoch from (?2 - ?1)) * 1000)"));
   }
}
