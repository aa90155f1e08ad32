// Stand-in for the Territoires mod, written from the compat code's calls: the political regime a nation is founded with.
package fr.beltavan.territoires.country;

public enum RegimeType {
    DEMOCRATIE
}
