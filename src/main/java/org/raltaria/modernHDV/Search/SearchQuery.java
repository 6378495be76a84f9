/*
 * Holds one parsed search: the free-text terms, an inclusive price range and an optional
 * normalized seller name. parseFilter uses 0 and Double.MAX_VALUE when no bounds are typed, and a
 * null seller when there is no seller filter.
 */
package org.raltaria.modernHDV.Search;

import java.util.List;

public class SearchQuery {
    private final List<String> terms;
    private final double maxPrice;
    private final double minPrice;
    private final String seller;

    public SearchQuery(List<String> terms, double maxPrice, double minPrice, String seller) {
        this.terms = terms;
        this.maxPrice = maxPrice;
        this.minPrice = minPrice;
        this.seller = seller;
    }

    public List<String> getTerms() {
        return terms;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public String getSeller() {
        return seller;
    }
}
