/*
 * Parses a player's search text into a SearchQuery and ranks auctions against it. normalize
 * lowercases the text, turns separators into spaces and strips accents. It is applied to the typed
 * text, seller names, material names, display names, lore and enchantment names so that every
 * comparison uses the same form. parseFilter splits out min:, max: and seller: or vendeur:
 * filters. filterAndOrderAuction drops auctions outside those filters, scores the rest by where
 * the terms appear, and returns them best score first, cheapest first on ties.
 */
package org.raltaria.modernHDV.Search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.ItemStackCodec;

public class SearchManager {
    private final ModernHDV modernHDV;

    public SearchManager(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * Example: "  Épée-de_Feu " becomes "epee de feu". Whitespace is collapsed before accents are
     * stripped. A "_" in the value of a seller:/vendeur: filter is kept, so "seller:bob_smith"
     * stays one token.
     */
    public static String normalize(String message) {
        message = message.trim().toLowerCase();
        //Replacing "-"/"_" en espace
        message = message.replace('-', ' ');
        // The lookbehind keeps an underscore only when it follows a seller: or vendeur: key and at
        // most 16 non-space characters; lowercasing first is what lets the key match here.
        message = message.replaceAll("(?<!(?:seller|vendeur):\\S{0,16})_", " ");
        //Remplacement des espaces multiples
        message = message.replaceAll("\\s+", " ");
        //Enlève les accents
        message = Normalizer.normalize(message, Normalizer.Form.NFD);
        message = message.replaceAll("\\p{M}", "");

        return message;
    }

    /**
     * Expects normalized text, where tokens are separated by single spaces. Example: "diamond
     * max:100 min:5,5" gives terms ["diamond"], min 5.5 and max 100. A repeated filter keeps its
     * last valid value, and an unparsable price such as "max:abc" is ignored so the default stays.
     */
    public static SearchQuery parseFilter(String message) {

        List<String> terms = new ArrayList<>();
        double maxPrice = Double.MAX_VALUE;
        double minPrice = 0;
        String seller = null;

        for (String token : message.split(" ")) {
            if (token.contains(":")) {
                // The limit of 2 keeps any further colons inside the value.
                String[] parts = token.split(":", 2);
                if (parts.length == 2) {
                    String key = parts[0];
                    String value = parts[1];
                    if (value == null) {
                        continue;
                    }
                    switch (key) {
                        case "max":
                            try {
                                maxPrice = Double.parseDouble(value.replace(",", "."));
                            } catch (Exception ignored) {
                            }
                            break;
                        case "min":
                            try {
                                minPrice = Double.parseDouble(value.replace(",", "."));
                            } catch (Exception ignored) {
                            }
                            break;
                        case "seller":
                        case "vendeur":
                            // Later compared with the normalized seller name, so it must stay
                            // normalized: the "_" that normalize kept becomes a space here too.
                            seller = value.replace('_', ' ');
                            break;
                        // A token with an unknown key, such as "foo:bar", is searched as a plain
                        // term.
                        default:
                            terms.add(token);
                            break;
                    }
                }
            } else {
                terms.add(token);
            }
        }
        return new SearchQuery(terms,maxPrice,minPrice,seller);
    }

    /**
     * Returns null if either argument is null. Price bounds are inclusive, and an empty term list
     * accepts every auction that passes the price and seller filters with score 1, so those
     * results end up sorted by price alone.
     */
    public List<Auction> filterAndOrderAuction(List<Auction> auctions, SearchQuery query){
        if (auctions == null){
            return null;
        }
        if (query == null){
            return null;
        }

        Map<Auction,Integer> auctionAndScore = new HashMap<>();

        for(Auction auction : auctions){
            if (auction.getPrice()<query.getMinPrice() || auction.getPrice()>query.getMaxPrice()){
                continue;
            }
            if (query.getSeller()!=null){
                // The seller's current name is looked up for each auction and normalized so it
                // compares with the normalized filter value; a seller with no known name never
                // matches.
                String sellerName = Bukkit.getOfflinePlayer(auction.getSeller()).getName();
                if (sellerName == null || !normalize(sellerName).equals(query.getSeller())){
                    continue;
                }
            }

            ItemStack item = ItemStackCodec.fromBytesOrNull(auction.getItemBytes(),modernHDV,auction.getId());
            if (item==null){
                continue;
            }
            //Nom du material
            String matName = normalize(item.getType().name());
            //Nom de l'item
            ItemMeta meta = item.getItemMeta();
            String displayName = "";
            List<String> lore = Collections.emptyList();
            if (meta != null) {
                if (meta.hasDisplayName()) {
                    displayName = normalize(meta.getDisplayName());
                }
                if (meta.hasLore() && meta.getLore() != null) {
                    lore = meta.getLore().stream()
                            .map(SearchManager::normalize)
                            .collect(Collectors.toList());
                }
            }
            String loreText = String.join(" ", lore);
            //Enchants
            String enchantText = buildEnchantmentsText(item);

            if (matName == null){
                continue;
            }

            List<String> terms = query.getTerms();
            int score = 0;
            boolean allTermsMatched = true;

            if(terms.isEmpty()){
                auctionAndScore.put(auction,1);
                continue;
            }

            // Whole-query matches add to the per-term scores. Example: "diamond sword" against a
            // plain diamond sword scores 80 for the exact material plus 25 for each term, 130 in
            // all.
            String fullQuery = normalize(String.join(" ", terms));
            if (matName.equals(fullQuery)) {
                score += 80;
            } else if (matName.contains(fullQuery)) {
                score += 45;
            }
            if (displayName.contains(fullQuery)) {
                score += 35;
            }
            if (enchantText.contains(fullQuery)) {
                score += 30;
            }
            if (loreText.contains(fullQuery)) {
                score += 15;
            }
            // Each term must appear in the material, the enchantments, the display name or the
            // lore, and the first term found nowhere rejects the auction, so terms combine as AND.
            for (String term : terms) {
                boolean termMatched = false;

                if (matName.contains(term)) {
                    score += 25;
                    termMatched = true;
                }

                if (enchantText.contains(term)) {
                    score += 22;
                    termMatched = true;
                }

                if (displayName.contains(term)) {
                    score += 18;
                    termMatched = true;
                }

                if (loreText.contains(term)) {
                    score += 8;
                    termMatched = true;
                }
                if (!termMatched) {
                    allTermsMatched = false;
                    break;
                }
            }
            if (allTermsMatched &&score > 0){
                auctionAndScore.put(auction,score);

            }


        }

        // Higher score comes first, and equal scores are ordered by ascending price.
        return auctionAndScore.entrySet().stream()
                .sorted((e1,e2)->{
                    int scoreCompare = e2.getValue().compareTo(e1.getValue());
                    if (scoreCompare !=0){
                        return scoreCompare;
                    }
                    return Double.compare(e1.getKey().getPrice(), e2.getKey().getPrice());
                })
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Example: Sharpness V and Unbreaking III produce the pair "sharpness 5" and the pair
     * "unbreaking 3" joined by spaces, and an item with no enchantments yields an empty string.
     */
    private static String buildEnchantmentsText(ItemStack item) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Enchantment, Integer> entry : item.getEnchantments().entrySet()) {
            Enchantment enchantment = entry.getKey();
            int level = entry.getValue();
            // Nom lisible (sans namespace)
            String name = enchantment.getKey().getKey();
            builder.append(' ')
                    .append(normalize(name))
                    .append(' ')
                    .append(level);
        }
        return builder.toString().trim();
    }
}
