// Stand-in for the host (Minecraft), written from the mod's calls: the members of a tag.
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> {
    int size();

    boolean contains(Holder<T> holder);

    /** The members of one tag, resolved against its registry. */
    final class Named<T> implements HolderSet<T> {
        private final List<T> values;

        Named(List<T> values) {
            this.values = List.copyOf(values);
        }

        @Override
        public int size() { return values.size(); }

        @Override
        public boolean contains(Holder<T> holder) {
            for (T v : values) if (v == holder.value()) return true;
            return false;
        }
    }
}
