/*
 * Holds a fixed table of priced regional markets and a small set of region codes put on hold. The
 * static initializer indexes the markets by code once. Two helpers turn a raw country string, or
 * the device locale, into a code that can be looked up in those collections. Lookups work only
 * after normalizeCountry, because every key is an upper-case two-letter code.
 */
package app.pricing;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public abstract class RegionCodes {
    /**
     * Codes that detectRegion keeps even though they have no market entry. The static block fills
     * it with RU and AE in insertion order.
     */
    public static final LinkedHashSet restrictedRegions;
    /**
     * Each entry carries a code, a display name, a band, an annual price in US cents and a local
     * price label. Here bands 1, 2 and 3 go with 600, 1200 and 1500 cents. List order is the order
     * in which markets are later written out.
     */
    public static final List markets = Arrays.asList(new RegionalMarket("ID", "Indonesia", 1, 600, "IDR", "Rp 96.000/thn"), new RegionalMarket("TR", "Turkey", 1, 600, "TRY", "228 TRY/yil"), new RegionalMarket("MY", "Malaysia", 1, 600, "MYR", "RM 26.40/yr"), new RegionalMarket("VN", "Vietnam", 1, 600, "VND", "152.000 VND/nam"), new RegionalMarket("US", "United States", 2, 1200, "USD", "$12/yr"), new RegionalMarket("CA", "Canada", 2, 1200, "CAD", "CA$16.80/yr"), new RegionalMarket("GB", "United Kingdom", 2, 1200, "GBP", "GBP 9.50/yr"), new RegionalMarket("NL", "Netherlands", 2, 1200, "EUR", "EUR 11.00/yr"), new RegionalMarket("CH", "Switzerland", 2, 1200, "CHF", "CHF 10.80/yr"), new RegionalMarket("IE", "Ireland", 2, 1200, "EUR", "EUR 11.00/yr"), new RegionalMarket("AU", "Australia", 3, 1500, "AUD", "A$23.00/yr"), new RegionalMarket("SG", "Singapore", 3, 1500, "SGD", "S$20.00/yr"), new RegionalMarket("SA", "Saudi Arabia", 3, 1500, "SAR", "SAR 56.00/yr"));
    public static final LinkedHashMap marketsByCode;

    static {
        // The map capacity comes from the market count and is raised to at least 16.
        int capacity = IoUtil.growCapacity(markets.size());
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap map = new LinkedHashMap(capacity);
        Iterator iterator = markets.iterator();
        while (iterator.hasNext()) {
            Object market = iterator.next();
            map.put(((RegionalMarket) market).code, market);
        }
        marketsByCode = map;
        String[] codes = {"RU", "AE"};
        LinkedHashSet set = new LinkedHashSet(IoUtil.growCapacity(2));
        for (int i = 0; i < 2; i++) {
            set.add(codes[i]);
        }
        restrictedRegions = set;
    }

    public static String detectRegion() {
        String s = RegionCodes.normalizeCountry(Locale.getDefault().getCountry());
        // Example: locale country "de" becomes "DE", which is neither restricted nor priced, so
        // the result is "US". Locale country "ru" becomes "RU" and is kept because it is
        // restricted.
        return RegionCodes.restrictedRegions.contains(s) || RegionCodes.marketsByCode.containsKey(s) ? s : "US";
    }

    public static String normalizeCountry(String s) {
        // A null input is treated as empty. Example: " uk " trims and upper-cases to "UK", which
        // is then mapped to "GB".
        String s1 = StringsKt.trim((s == null ? "" : s)).toString();
        String s2 = s1.toUpperCase(Locale.US);
        return s2.equals("UK") ? "GB" : s2;
    }
}
