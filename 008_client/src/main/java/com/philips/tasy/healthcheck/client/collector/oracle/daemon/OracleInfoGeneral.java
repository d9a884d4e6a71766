package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for loading data from the BD. The data is loaded only when no filter is set
 * or one of the registered items matches a filter.
 */
abstract class OracleInfoGeneral
{
    /**
     * Filters are only ever added, never cleared, so repeated addAllFilters calls on one instance
     * accumulate duplicates; contains still matches.
     */
    private final List<String> filters = new ArrayList<>();
    private final List<EnOracleItem> itemsToFilter = new ArrayList<>();
    
    OracleInfoGeneral()
    {
        // Calls the subclass override before the subclass's own field initialisers have run, so
        // overrides must not depend on initialised subclass fields.
        loadDefaultValues();
    }
    
    /**
     * Sets the default values and registers the items checked against the filters.
     */
    abstract void loadDefaultValues();
    
    /**
     * Load all data after check if the filter configured.
     * 
     * @param dataSourceName
     * @throws Exception 
     */
    abstract void loadValues(String dataSourceName) throws Exception;
    
    /**
     * Add a new item to a list. This items will be checked with the filter to load. 
     * 
     * @param oracleItem
     */
    final void addItems(EnOracleItem oracleItem)
    {
        itemsToFilter.add(oracleItem);
    }
    
    /**
     * Add a new filters to compare with the list of {@code addItems()}.
     * 
     * @param filterListItens 
     */
    final void addAllFilters(List<String> filterListItens)
    {
        for (String filter : filterListItens)
        {
            filters.add(filter);
        }
    }
    
    /**
     * Load all data if the filter is empty.
     * 
     * @param dataSourceName
     * @throws Exception 
     */
    final void load(String dataSourceName) throws Exception
    {
        // An empty filter list means load everything; otherwise at least one registered item must
        // appear among the filters.
        if (filters.isEmpty() || isExecute())
        {
            loadValues(dataSourceName);
        }
    }
   
    boolean isExecute()
    {
        for (EnOracleItem oracleItem : itemsToFilter)
        {
            // Matching is exact and case-sensitive against each item's getItem value.
            if (filters.contains(oracleItem.getItem()))
            {
                return true;
            }
        }
        return false;
    }
}
