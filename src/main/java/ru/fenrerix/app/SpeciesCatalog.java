/*
 * Parses a JSON species catalog into Entry objects kept in row order, then answers queries by
 * scanning that list: ranked text search and a taxon, family, genus, species, subspecies
 * drill-down. Subspecies rows appear only through subspecies, which first resolves a species by
 * display or Latin name. Entries are built once in a constructor and not changed afterwards.
 */
package ru.fenrerix.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the offline species catalog asset into searchable structures. */
final class SpeciesCatalog {
  /**
   * name falls back to the Latin name when the Russian one is empty, and search is the lowercase
   * Russian and Latin text joined by a space, used for substring matching.
   */
  static final class Entry {
    final String latin;
    final String family;
    final boolean subspecies;
    final String name;
    final String taxon;
    final String label;
    final String search;
    final int popularity;

    Entry(String latin, String russian, String taxon, int popularity, String family, boolean subspecies) {
      this.latin = latin;
      this.family = family;
      this.subspecies = subspecies;
      this.name = russian.isEmpty() ? latin : russian;
      this.taxon = taxon;
      this.label = russian.isEmpty() ? latin : russian + " — " + latin;
      this.search = (russian + " " + latin).toLowerCase(Locale.ROOT);
      this.popularity = popularity;
    }
  }

  /**
   * Row order decides ties in search.
   */
  private final List<Entry> entries = new ArrayList<>();

  SpeciesCatalog(Context context) throws Exception {
    byte[] source;
    try (InputStream input = context.getAssets().open("species-catalog.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
      source = output.toByteArray();
    }
    load(new JSONObject(new String(source, StandardCharsets.UTF_8)));
  }

  /** Builds the catalog from an already parsed document. */
  SpeciesCatalog(JSONObject document) throws Exception {
    load(document);
  }

  /**
   * Each row is read by position: 0 Latin name, 1 family index (negative means none), 3 taxon
   * index, 5 subspecies flag (1 for true), 6 Russian name, 7 popularity; missing optional cells
   * become empty strings or 0.
   */
  private void load(JSONObject document) throws Exception {
    JSONArray taxa = document.getJSONArray("taxa");
    JSONArray families = document.getJSONArray("families");
    JSONArray rows = document.getJSONArray("rows");
    for (int index = 0; index < rows.length(); index++) {
      JSONArray row = rows.getJSONArray(index);
      entries.add(new Entry(
          row.getString(0), row.optString(6), taxa.getString(row.getInt(3)),
          row.optInt(7), row.optInt(1) < 0 ? "" : families.optString(row.getInt(1)),
          row.getInt(5) == 1));
    }
  }

  List<Entry> search(String value, int limit) {
    String query = value.trim().toLowerCase(Locale.ROOT);
    List<Entry> result = new ArrayList<>();
    for (Entry entry : entries) {
      // Skips subspecies; an empty query lists only entries with nonzero popularity, a non-empty
      // one needs a substring hit.
      if (entry.subspecies || (query.isEmpty() && entry.popularity == 0)
          || (!query.isEmpty() && !entry.search.contains(query))) continue;
      int at = 0;
      int score = rank(entry, query);
      while (at < result.size() && rank(result.get(at), query) <= score) at++;
      if (at >= limit) continue;
      result.add(at, entry);
      if (result.size() > limit) result.remove(limit);
    }
    return result;
  }

  List<String> families(String taxon) {
    Set<String> values = new TreeSet<>();
    for (Entry entry : entries)
      if (!entry.subspecies && entry.taxon.equals(taxon))
        values.add(entry.family.isEmpty() ? "Без семейства" : entry.family);
    return new ArrayList<>(values);
  }

  List<String> genera(String taxon, String family) {
    Set<String> values = new TreeSet<>();
    for (Entry entry : entries)
      if (!entry.subspecies && entry.taxon.equals(taxon)
          && (entry.family.isEmpty() ? "Без семейства" : entry.family).equals(family))
        values.add(entry.latin.split(" ")[0]);
    return new ArrayList<>(values);
  }

  List<Entry> genus(String genus) {
    List<Entry> result = new ArrayList<>();
    for (Entry entry : entries)
      if (!entry.subspecies && entry.latin.startsWith(genus + " ")) result.add(entry);
    return result;
  }

  List<Entry> subspecies(String species) {
    String latin = species;
    // Takes the first non-subspecies entry whose display or Latin name matches ignoring case; if
    // none, the argument itself is used as the Latin prefix.
    for (Entry entry : entries)
      if (!entry.subspecies && (entry.name.equalsIgnoreCase(species)
          || entry.latin.equalsIgnoreCase(species))) {
        latin = entry.latin;
        break;
      }
    List<Entry> result = new ArrayList<>();
    for (Entry entry : entries)
      if (entry.subspecies && entry.latin.startsWith(latin + " ")) result.add(entry);
    return result;
  }

  private int rank(Entry entry, String query) {
    // With no query, higher popularity gives a lower score, so popular entries come first.
    if (query.isEmpty()) return 100 - entry.popularity;
    String name = entry.name.toLowerCase(Locale.ROOT);
    String latin = entry.latin.toLowerCase(Locale.ROOT);
    int tier;
    // Tiers are exact match, prefix match, a word start inside the combined text, then any other
    // substring; multiplying by 1000 keeps tiers apart while popularity stays below 1000, e.g. a
    // prefix hit with popularity 50 scores 950.
    if (name.equals(query) || latin.equals(query)) tier = 0;
    else if (name.startsWith(query) || latin.startsWith(query)) tier = 1;
    else if (entry.search.contains(" " + query)) tier = 2;
    else tier = 3;
    return tier * 1000 - entry.popularity;
  }
}
