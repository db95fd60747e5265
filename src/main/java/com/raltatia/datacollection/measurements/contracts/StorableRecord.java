/*
 * Marker type: a DatabaseProvider that adds no members of its own.
 */
package com.raltatia.datacollection.measurements.contracts;

import com.raltatia.datacollection.helpers.DatabaseProvider;

public interface StorableRecord extends DatabaseProvider
{
}
