// Stand-in for the Territoires mod, written from the compat code's calls: a member's rank, lowest first.
package fr.beltavan.territoires.nation;

public enum Rank {
    MEMBRE, MINISTRE, CHEF
}
