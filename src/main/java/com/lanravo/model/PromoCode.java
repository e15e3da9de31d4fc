/*
 * Holds a claimed promo code read once from a JS map. Only createFromReadableMap sets the fields,
 * and the getters read them; being Serializable lets an instance travel in an Intent or Bundle.
 */
package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;

import java.io.Serializable;

/**
 * A promo code the player claimed, as JS reports it (keys code, title, description).
 */
public class PromoCode implements Serializable {

    private String code;
    private String title;
    private String description;

    /**
     * Each key JS left out becomes null, so callers must null-check every getter rather than
     * expect an empty string.
     */
    public static PromoCode createFromReadableMap(ReadableMap map) {
        PromoCode promo = new PromoCode();
        promo.code = map.hasKey("code") ? map.getString("code") : null;
        promo.title = map.hasKey("title") ? map.getString("title") : null;
        promo.description = map.hasKey("description") ? map.getString("description") : null;
        return promo;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
