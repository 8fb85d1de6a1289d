package de.vw.exam.client.utilities.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;

/**
 * Oracle dialect which maps a Java double explicitly to the Oracle
 * column type binary_double.
 */
public class ExamOracleDialect extends Oracle10gDialect {
    
    /**
     * Calls super first so the binary_double entry replaces the default DOUBLE mapping registered
     * there.
     */
    @Override
    protected void registerNumericTypeMappings() {
		super.registerNumericTypeMappings();
        registerColumnType(Types.DOUBLE, "binary_double");   
    }

}
