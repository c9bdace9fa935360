/*
 * Caches lists of cloud packages by technology id in a map shared by every instance, and looks up
 * a package's price, localized name and CPU, RAM and disk counts by package id. Each lookup reads
 * cache.get(technology) directly, so the technology must have been stored with put (check with
 * contains) before any lookup.
 */
package it.aruba.cloud.ui.manage;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.model.CloudPackage;

import java.util.ArrayList;
import java.util.HashMap;

public class DataCache {

    /**
     * Static, so every DataCache instance and the static getCache accessor see the same entries.
     */
    private static HashMap<Integer, ArrayList<CloudPackage>> cache =  new HashMap<Integer, ArrayList<CloudPackage>>();

    public static HashMap<Integer, ArrayList<CloudPackage>> getCache() {
        return cache;
    }

    /**
     * Returns null when no package in the technology's list has this id.
     */
    public Double getPrice(int technology, int packageId) {
        Double cost = null;
        // The first package whose getPackageId equals packageId wins.
        for (CloudPackage p : cache.get(technology)) {
            if (p.getPackageId() == packageId) {
                cost = p.getPrice();
                break;
            }
        }
        return cost;
    }

    public String getName(int technology, int packageId, String lang) {
        for (CloudPackage p : cache.get(technology)) {
            if (p.getPackageId() == packageId) {
                // Matches on the first two letters of lang, so "it_IT" uses the "it" text;
                // otherwise the "en" text is used. lang needs at least two characters.
                if (p.getLocalizedTexts().containsKey(lang.substring(0, 2))) {
                    return p.getLocalizedTexts().get(lang.substring(0, 2)).getText();
                } else {
                    return p.getLocalizedTexts().get("en").getText();
                }
            }
        }
        // Reached when no package matches packageId.
        return ACApplication.getContext().getString(R.string.empty_value);
    }

    public void put(int technology, ArrayList<CloudPackage> packagesList) {
        cache.put(technology, packagesList);
    }

    public boolean contains(int technology) {
        return cache.containsKey(technology);
    }

    /**
     * Each find method returns the first matching package's value, or null when none matches.
     */
    public Integer findCpuCount(int technology, int packageId) {
        for (CloudPackage p : cache.get(technology)) {
            if (p.getPackageId() == packageId)
                return p.getCpuCount();
        }
        return null;
    }

    public Integer findRamCount(int technology, int packageId) {
        for (CloudPackage p : cache.get(technology)) {
            if (p.getPackageId() == packageId)
                return p.getRamCount();
        }
        return null;
    }

    public Integer findHdCount(int technology, int packageId) {
        for (CloudPackage p : cache.get(technology)) {
            if (p.getPackageId() == packageId)
                return p.getHdCount();
        }
        return null;
    }

}
