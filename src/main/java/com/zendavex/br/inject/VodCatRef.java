/*
 * Holds a category reference: an id and a name, each turned from null into an empty string, plus a
 * float dens passed through unchanged.
 */
package com.zendavex.br.inject;

public final class VodCatRef {
    public final String catId;
    public final String catName;
    public final float dens;

    public VodCatRef(String id, String name, float dens) {
        this.catId = id != null ? id : "";
        this.catName = name != null ? name : "";
        this.dens = dens;
    }

    public String getId() {
        return catId;
    }

    public String getName() {
        return catName;
    }
}
