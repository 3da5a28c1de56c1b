/*
 * Holds the donor list's filters and tests one listing against them, reusing DirectoryFilter's
 * normalisation and taxon widening.
 */
package ru.fenrerix.app;

/** Filter state and matching for donor listings. */
final class DonorFilter {
    String query = "", taxon = "", city = "", district = "", sex = "", availability = "";
    /**
     * Null means no bound; the boxed type lets zero be a real bound.
     */
    Double minWeight, maxWeight;
    Integer minDays;

    void clear() {
        query = taxon = city = district = sex = availability = "";
        minWeight = maxWeight = null;
        minDays = null;
    }

    /**
     * The query searches title, place and district joined by spaces. City, district and sex must
     * match exactly, with case. Availability "active" keeps unpaused listings, and any other
     * non-empty value keeps paused ones.
     */
    boolean matches(String title, String category, String place, String part, String animalSex,
            boolean paused, double weight, Integer days) {
        return DirectoryFilter.normalized(title + " " + place + " " + part).contains(DirectoryFilter.normalized(query))
                && DirectoryFilter.taxonMatches(category, taxon) && (city.isEmpty() || city.equals(place))
                && (district.isEmpty() || district.equals(part)) && (sex.isEmpty() || sex.equals(animalSex))
                && (availability.isEmpty() || (availability.equals("active") ? !paused : paused))
                && (minWeight == null || Double.isFinite(weight) && weight >= minWeight)
                && (maxWeight == null || Double.isFinite(weight) && weight <= maxWeight)
                && (minDays == null || days != null && days >= minDays);
    }
}
