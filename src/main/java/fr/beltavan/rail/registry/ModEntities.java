/*
 * Declares three entity types (train car, road paver and roadheader) in a deferred register under
 * the paxrail namespace. Each is a MISC, fire-immune entity with its own hitbox, tracking range
 * and update interval, and each holder is valid only after the register has fired.
 */
package fr.beltavan.rail.registry;

import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.RoadheaderEntity;
import fr.beltavan.rail.entity.TrainCarEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "paxrail");

    /**
     * Train cars send updates every 40 ticks, where the paver and roadheader use 2. noSummon keeps
     * this type out of the summon command, so train cars have to be spawned from code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrainCarEntity>> TRAIN_CAR =
            ENTITIES.register("train_car", () -> EntityType.Builder.of(TrainCarEntity::new, MobCategory.MISC)
                    .sized(3.2F, 4.3F)
                    .clientTrackingRange(12)
                    .updateInterval(40)
                    .noSummon()
                    .fireImmune()
                    .build("train_car"));

    /**
     * Unlike train cars, the paver and roadheader stay summonable and use a shorter tracking range
     * of 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoadPaverEntity>> ROAD_PAVER =
            ENTITIES.register("road_paver", () -> EntityType.Builder.of(RoadPaverEntity::new, MobCategory.MISC)
                    .sized(3.0F, 2.6F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .fireImmune()
                    .build("road_paver"));

    public static final DeferredHolder<EntityType<?>, EntityType<RoadheaderEntity>> ROADHEADER =
            ENTITIES.register("roadheader", () -> EntityType.Builder.of(RoadheaderEntity::new, MobCategory.MISC)
                    .sized(3.2F, 3.0F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .fireImmune()
                    .build("roadheader"));

    private ModEntities() {
    }
}
