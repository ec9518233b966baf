/*
 * Caches values by object number in a TreeMap, each with a caller-given weight added to a running
 * total. When a put pushes the entry count above maxEntries or the total above maxWeight, evict()
 * removes every entry that has never been fetched through get(), scanning in ascending number
 * order. Entries fetched at least once are kept, so the limits can stay exceeded after eviction.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import java.util.Iterator;
import java.util.TreeMap;

//
// Caches objects by number.  Once the entry count or the total weight
// exceeds its limit, entries that were never read are evicted.
//
public class ObjectCache
{
    /**
     * useCount goes up only through getValue, and that count alone decides whether evict() keeps
     * the entry.
     */
    class CacheEntry
    {
        int 		weight;
        Object 	value;  
        long 		createdAt, lastAccessedAt;
        int			useCount;

        CacheEntry(int weight, Object value)
        {
            this.weight = weight;
            this.value = value; 
        }

        public Object getValue() {
          ++useCount;
          return value; 
        }

        public int getUseCount() { return useCount; }

        public int getWeight() { return weight; }
    }

    TreeMap 	entries = new TreeMap();

    int 			maxWeight;
    int 			maxEntries;

    int 			totalWeight;

    long 			counter;

    public ObjectCache(int maxWeight, int maxEntries)
    {
        this.maxWeight 		= maxWeight;
        this.maxEntries 	= maxEntries;
    }

    public void put(int number, int weight, Object value)
    {
        CacheEntry entry = new CacheEntry(weight, value);

        entries.put(new Integer(number), entry);

        totalWeight += weight;

        // The entry just added has a use count of zero, so an eviction started here removes it as
        // well.
        if (entries.size() > maxEntries || totalWeight > maxWeight)
        {
            evict();        
        }
    }

    public Object get(int number)
    {
        Integer key = new Integer(number);

        if (entries.containsKey(key)) {
          // Fetching counts as a use, which protects the entry from every later eviction.
          return ((CacheEntry)entries.get(key)).getValue();
        }
        else
        {
            return null;
        }
    }

    public void evict()
    {
        for (Iterator i=entries.keySet().iterator(); i.hasNext();)
        {
            Integer key = (Integer)i.next();
            CacheEntry entry = (CacheEntry)entries.get(key);
            if (entry.getUseCount() < 1)
            {
                totalWeight -= entry.getWeight();
                // Removing through the iterator keeps the key-set iteration valid, whereas
                // removing from the map directly during the loop would throw
                // ConcurrentModificationException.
                i.remove();
            }
        }
    }

    public int getTotalWeight()
    {
        return totalWeight;
    }
}
