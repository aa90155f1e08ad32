// Stand-in for the host (DataFixerUpper), written from the mod's calls: a codec type the mod only names (a block's
// codec); nothing is serialised through it here.
package com.mojang.serialization;

public class MapCodec<A> {
}
