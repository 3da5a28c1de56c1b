/*
 * Robolectric-run tests of rules in the reference data: how DirectoryFilter matches animal groups,
 * visit formats, city, trust and name, and how SpeciesCatalog searches, ranks, limits and groups
 * entries. SpeciesCatalog is built from a small hand-made JSON and also from the asset shipped
 * with the app.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferenceRulesTest {
    @Test public void directoryFilterGroupsFormatsAndTrust() {
        // A listed group matches when one of its comma-separated items overlaps the wanted one.
        // "рептилии" covers snakes and lizards in both directions but not amphibians or spiders.
        assertTrue(DirectoryFilter.taxonMatches("Змеи, ящерицы", "рептилии"));
        assertTrue(DirectoryFilter.taxonMatches("рептилии", "змеи"));
        assertFalse(DirectoryFilter.taxonMatches("амфибии", "змеи"));
        assertFalse(DirectoryFilter.taxonMatches("пауки", "рептилии"));
        DirectoryFilter filter = new DirectoryFilter();
        // A format must equal a whole item of the ";"-separated list, ignoring case and spaces, so
        // "выездная клиника" does not count.
        filter.format = "выезд";
        assertTrue(filter.matches("x", "Москва", "", "клиника; Выезд ", "known"));
        assertFalse(filter.matches("x", "Москва", "", "выездная клиника", "known"));
        filter.trust = "known";
        // The city matches by a case-insensitive fragment. Format, trust and city make 3 active
        // filters.
        filter.city = "моск";
        assertTrue(filter.matches("x", "Москва", "", "выезд", "known"));
        assertFalse(filter.matches("x", "Москва", "", "выезд", "listed"));
        assertEquals(3, filter.activeCount());
        filter.query = "петров";
        assertFalse(filter.matches("Иванов", "Москва", "", "выезд", "known"));
        filter.clear();
        assertEquals(0, filter.activeCount());
        assertEquals("Оценка не загружена", DirectoryFilter.trustLabel(""));
    }

    /**
     * Row layout: Latin name, family index (−1 for none), 0, taxon index, 0, subspecies flag,
     * Russian name, popularity.
     */
    private static JSONArray row(String latin, int family, int taxon, int subspecies, String name, int popularity) {
        return new JSONArray(Arrays.asList(latin, family, 0, taxon, 0, subspecies, name, popularity));
    }

    private static List<String> names(List<SpeciesCatalog.Entry> entries) {
        return entries.stream().map(entry -> entry.name).collect(java.util.stream.Collectors.toList());
    }

    @Test public void speciesSearchRanksAndLimits() throws Exception {
        SpeciesCatalog catalog = new SpeciesCatalog(new JSONObject()
                .put("taxa", new JSONArray(Arrays.asList("змеи", "ящерицы"))).put("families", new JSONArray(Arrays.asList("Pythonidae")))
                .put("rows", new JSONArray()
                        .put(row("Python bivittatus", 0, 0, 0, "Тигровый питон", 50))
                        .put(row("Python regius", 0, 0, 0, "Королевский питон", 90))
                        .put(row("Python regius regius", 0, 0, 1, "Номинативный подвид", 0))
                        .put(row("Varanus rarus", -1, 1, 0, "", 0))
                        .put(row("Pythonella", -1, 0, 0, "Питон", 1))));
        // For "питон" the exact name "Питон" ranks first, then the others by popularity (90 before
        // 50). The subspecies row and the unrelated row are left out.
        assertEquals(Arrays.asList("Питон", "Королевский питон", "Тигровый питон"), names(catalog.search("питон", 10)));
        // For a Latin query Pythonella, with popularity 1, falls behind both pythons.
        assertEquals(Arrays.asList("Королевский питон", "Тигровый питон", "Питон"), names(catalog.search("python", 10)));
        // An empty query returns the most popular entry first. Here it yields 3 entries, and a
        // limit of 0 yields none.
        assertEquals(Arrays.asList("Королевский питон"), names(catalog.search("", 1)));
        assertEquals(3, catalog.search("", 10).size());
        assertTrue(catalog.search("питон", 0).isEmpty());
        // A row without a Russian name is labelled with its Latin name.
        assertEquals("Varanus rarus", catalog.search("rarus", 5).get(0).label);
        // Rows with family −1 are grouped under "Без семейства". Genera come from the first word
        // of the Latin name within a family, so Pythonella, which has no family, is not listed
        // under Pythonidae.
        assertEquals(Arrays.asList("Pythonidae", "Без семейства"), catalog.families("змеи"));
        assertEquals(Arrays.asList("Без семейства"), catalog.families("ящерицы"));
        assertEquals(Arrays.asList("Python"), catalog.genera("змеи", "Pythonidae"));
        // Subspecies are looked up by the species name without regard to case. A species with no
        // subspecies rows gives an empty list.
        assertEquals(Arrays.asList("Номинативный подвид"), names(catalog.subspecies("королевский питон")));
        assertTrue(catalog.subspecies("Тигровый питон").isEmpty());
    }

    @Test public void shippedCatalogAssetLoads() throws Exception {
        // Loads the catalog shipped as an asset, through the application context.
        SpeciesCatalog shipped = new SpeciesCatalog(RuntimeEnvironment.getApplication());
        assertEquals("Королевский питон", shipped.search("python regius", 1).get(0).name);
        assertEquals(2, shipped.subspecies("Morelia spilota").size());
    }
}
