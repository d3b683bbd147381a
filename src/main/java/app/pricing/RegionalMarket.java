/*
 * Immutable value type for one market's pricing: a country code and name, a band number, the
 * annual price in US cents, and a currency with a preformatted local annual price. equals and
 * hashCode cover all six fields, so two instances with the same data act as the same map key. None
 * of the string fields may be null, because both methods dereference every one of them.
 */
package app.pricing;

public final class RegionalMarket {
    public final String code;
    public final String name;
    public final int band;
    public final int annualUsdCents;
    public final String currency;
    public final String annualLocal;

    public RegionalMarket(String code, String name, int band, int annualUsdCents, String currency, String annualLocal) {
        this.code = code;
        this.name = name;
        this.band = band;
        this.annualUsdCents = annualUsdCents;
        this.currency = currency;
        this.annualLocal = annualLocal;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegionalMarket)) {
            return false;
        }
        RegionalMarket other = (RegionalMarket) o;
        return code.equals(other.code)
                && name.equals(other.name)
                && band == other.band
                && annualUsdCents == other.annualUsdCents
                && currency.equals(other.currency)
                && annualLocal.equals(other.annualLocal);
    }

    @Override
    public final int hashCode() {
        int result = code.hashCode();
        result = result * 31 + name.hashCode();
        // Integer.hashCode returns the int itself, so band and annualUsdCents are mixed in
        // unchanged before each multiply by 31.
        result = result * 31 + Integer.hashCode(band);
        result = result * 31 + Integer.hashCode(annualUsdCents);
        result = result * 31 + currency.hashCode();
        result = result * 31 + annualLocal.hashCode();
        // includes a fixed constant term
        return result * 31 + 639656348;
    }

    @Override
    public final String toString() {
        // The trailing cryptoRails entry is fixed text, not a field, so it is the same for every
        // instance and plays no part in equals.
        return "RegionalMarket(code=" + code + ", name=" + name + ", band=" + band + ", annualUsdCents=" + annualUsdCents
                + ", currency=" + currency + ", annualLocal=" + annualLocal + ", cryptoRails=Base USDC, Lightning, sBTC)";
    }
}
