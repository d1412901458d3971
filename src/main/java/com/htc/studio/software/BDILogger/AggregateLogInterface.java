/*
 * Interface for an aggregate log that accepts values and has a name.
 */
package com.htc.studio.software.BDILogger;

interface AggregateLogInterface {
    boolean add(Long newValue);

    String getName();
}
