// Stand-in for the host (Minecraft), written from the mod's calls: a registry mapping ids to objects, in
// registration order, with its tags read from data/<ns>/tags/<registry>/<path>.json on the classpath.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * Tags are read lazily from classpath JSON on first request and cached until the next register
 * call. Minecraft instead loads tags with data packs and freezes its registries, after which
 * registering throws. References to unknown ids are dropped silently here, whether or not they are
 * marked required, whereas Minecraft fails to load a tag that has a missing required reference.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();
    private final Map<TagKey<T>, Optional<HolderSet.Named<T>>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds an entry; the public way for the stand-in (vanilla entries, DeferredRegister) to fill a registry. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (idOf.containsKey(value)) throw new IllegalStateException("Value already registered as " + idOf.get(value));
        byId.put(id, value);
        idOf.put(value, id);
        tags.clear();
        return value;
    }

    @Nullable
    public T get(@Nullable ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        return idOf.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public Optional<Holder<T>> getHolder(ResourceKey<T> entry) {
        T v = byId.get(entry.location());
        return v == null ? Optional.empty() : Optional.of(Holder.direct(v));
    }

    /** The tag's members; empty when no tag file names it. */
    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Optional<HolderSet.Named<T>> set = tags.get(tag);
        if (set == null) {
            Set<T> members = new LinkedHashSet<>();
            boolean found = readTag(tag.location(), members, new LinkedHashSet<>());
            set = found ? Optional.of(new HolderSet.Named<>(new ArrayList<>(members))) : Optional.empty();
            tags.put(tag, set);
        }
        return set;
    }

    private boolean readTag(ResourceLocation tag, Set<T> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return true;
        String file = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        List<URL> urls;
        try {
            ClassLoader cl = Registry.class.getClassLoader();
            Enumeration<URL> e = cl.getResources(file);
            urls = Collections.list(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (URL url : urls) {
            JsonObject json;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
            for (JsonElement v : values) {
                String ref = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                if (ref.startsWith("#")) {
                    readTag(ResourceLocation.parse(ref.substring(1)), out, seen);
                } else {
                    T value = byId.get(ResourceLocation.parse(ref));
                    if (value != null) out.add(value);
                }
            }
        }
        return !urls.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(new ArrayList<>(byId.values())).iterator();
    }
}
