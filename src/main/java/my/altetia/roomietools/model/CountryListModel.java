/*
 * Wraps a country-list reply: a flag, a session, a redirect, the country entries and a list of
 * image strings. The object getters and the inner list getters create and store an empty default
 * when they first find null, so callers can loop over getCountry().getList() without checks.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class CountryListModel {

    private boolean flag;
    /**
     * Declared volatile so that a session written by one thread is seen by getSession in another;
     * getSession may return null.
     */
    private volatile String session;
    private RedirectModel redirect;
    private Country countries;
    private CountryImages countryImages;

    public boolean isFlag() {
        return flag;
    }

    public Country getCountry() {
        if (countries == null) {
            countries = new Country();
        }
        return countries;
    }

    public CountryImages getCountryImages() {
        if (countryImages == null) {
            countryImages = new CountryImages();
        }
        return countryImages;
    }

    public String getSession() {
        return session;
    }

    public RedirectModel getRedirect() {
        if (redirect == null) {
            redirect = new RedirectModel();
        }
        return redirect;
    }

    public class Country {
        private List<CountriesModel> list;

        public List<CountriesModel> getList() {
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    public class CountryImages {

        private List<String> list;

        public List<String> getList() {

            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }
}
