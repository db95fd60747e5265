/*
 * Names a table column, its value class and the schema version that added it.
 */
package com.raltatia.datacollection.helpers;

public interface ColumnDefinition {
    public String getColumnName();

    public Class getValueType();

    public int getAddedInVersion();
}
