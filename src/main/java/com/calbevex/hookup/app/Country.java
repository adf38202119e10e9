package com.calbevex.hookup.app;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * A country the user can register from: lower-case ISO 3166 code, English name and calling code
 * (digits, no "+").
 */
public class Country {

    /**
     * Every region with a calling code, ordered by name.
     */
    public static final Country[] COUNTRIES = buildCountries();

    private final String iso;
    private final String title;
    private final String callPrefix;
    private final boolean searchByName;

    private Country(String iso, String title, String callPrefix, boolean searchByName) {
        this.iso = iso;
        this.title = title;
        this.callPrefix = callPrefix;
        this.searchByName = searchByName;
    }

    /**
     * Whether this entry is a country of its own, found by its name or ISO code. Every entry of
     * COUNTRIES is one.
     */
    public boolean isSearchByName() {
        return searchByName;
    }

    public String getIso() {
        return iso;
    }

    public String getTitle() {
        return title;
    }

    public String getCallPrefix() {
        return callPrefix;
    }

    private static Country[] buildCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<Country> countries = new ArrayList<Country>();
        for (String region : Locale.getISOCountries()) {
            if (util.getSupportedRegions().contains(region)) {
                countries.add(new Country(region.toLowerCase(Locale.US), new Locale("", region).getDisplayCountry(Locale.ENGLISH),
                        String.valueOf(util.getCountryCodeForRegion(region)), true));
            }
        }
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.title, b.title);
            }
        });
        return countries.toArray(new Country[countries.size()]);
    }
}
