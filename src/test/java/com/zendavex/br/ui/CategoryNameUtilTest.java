/*
 * Pins down CategoryNameUtil.cleanCategory and shouldHide on sample provider category names,
 * calling the static methods directly.
 */
package com.zendavex.br.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CategoryNameUtilTest {
    private static String clean(String s) {
        return CategoryNameUtil.cleanCategory(s);
    }

    @Test
    public void cleanStripsPrefixSeparatorsAndQualityOnly() {
        assertEquals("ESPORTES", clean("BR | ESPORTES FHD/HD"));
        assertEquals("FILMES", clean("[BR] FILMES (4K)"));
        assertEquals("NOVELAS", clean("PT: NOVELAS"));
        assertEquals("NOTICIAS", clean("|BR| NOTICIAS - H265"));
        // Separators between words collapse to a single space rather than being treated as a
        // prefix.
        assertEquals("Canais Infantis", clean("Canais  |  Infantis"));
        assertEquals("ESPN", clean("USA - ESPN 1080P"));
        // A tag without a separator, or quality letters inside a word, are part of the name.
        assertEquals("BRASILEIRÃO", clean("BRASILEIRÃO"));
        assertEquals("BR FUTEBOL", clean("BR FUTEBOL"));
        assertEquals("HDTV SPORTS", clean("HDTV SPORTS"));
        // Null gives the empty string rather than null.
        assertEquals("", clean(null));
        // A name made only of a prefix and quality tags cleans to the empty string, which
        // shouldHide reports as hidden in the second test.
        assertEquals("", clean("BR | FHD/HD/SD"));
    }

    @Test
    public void hidesBlankSymbolOnlyAndInternalIds() {
        assertTrue(CategoryNameUtil.shouldHide(""));
        assertTrue(CategoryNameUtil.shouldHide(null));
        assertTrue(CategoryNameUtil.shouldHide("__ALL__"));
        assertTrue(CategoryNameUtil.shouldHide(" ★ | ★ "));
        assertTrue(CategoryNameUtil.shouldHide(clean("BR | FHD")));
        // Names that start with digits or an underscore stay visible; among these samples, only
        // the exact id "__ALL__" is hidden for being an internal id.
        assertFalse(CategoryNameUtil.shouldHide("24H"));
        assertFalse(CategoryNameUtil.shouldHide("_Kids"));
    }
}
