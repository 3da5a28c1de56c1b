/*
 * Holds the animal list filters and tests one animal's fields against them; an empty field means
 * no filter on it.
 */
package ru.fenrerix.app;

import java.util.Locale;

final class AnimalFilter {
    String query="";
    String taxon="";
    String sex="";
    String status="";
    String enclosure="";

    void clear(){query="";taxon="";sex="";status="";enclosure="";}
    /**
     * Counts only the four attribute filters, not the text query; taxon and sex set gives 2.
     */
    int activeCount(){return (taxon.isEmpty()?0:1)+(sex.isEmpty()?0:1)+(status.isEmpty()?0:1)+(enclosure.isEmpty()?0:1);}
    boolean matches(String name,String species,String gender,String lifeStatus,String home){
        String search=query.trim().toLowerCase(Locale.ROOT);
        String haystack=name.toLowerCase(Locale.ROOT);
        // Only the name is searched, trimmed and lowercased; an empty query matches every name.
        // The other fields must match exactly, including case.
        return haystack.contains(search)&&(taxon.isEmpty()||taxon.equals(species))&&
                (sex.isEmpty()||sex.equals(gender))&&(status.isEmpty()||status.equals(lifeStatus))&&
                (enclosure.isEmpty()||enclosure.equals(home));
    }
}
