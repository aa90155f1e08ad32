/*
 * Looks up an optional shader API by reflection on the first query and keeps the instance and two
 * method handles in static fields, so that the two public queries only invoke the cached handles.
 * Both queries return false whenever the lookup failed or a call throws. The lookup is attempted
 * once and is never retried after a failure.
 */
package fr.beltavan.rail.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Détection optionnelle de Iris, par réflexion : si Iris est absent (classes introuvables),
 * tout reste faux ; sinon on lit l'état de la passe d'ombres et du pack de shaders.
 */
public final class ShaderCompat {

    private static MethodHandle shadowPass;
    private static MethodHandle packInUse;
    private static Object api;
    private static boolean looked;

    private ShaderCompat() {
    }

    private static void look() {
        // Set before the attempt, so a failed lookup is not repeated on any later call.
        looked = true;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            api = lookup.findStatic(apiClass, "getInstance",
                    MethodType.methodType(apiClass)).invoke();
            shadowPass = lookup.findVirtual(apiClass, "isRenderingShadowPass",
                    MethodType.methodType(boolean.class));
            packInUse = lookup.findVirtual(apiClass, "isShaderPackInUse",
                    MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            // Both queries test only api, so any partial failure, even after getInstance
            // succeeded, turns both answers into false.
            api = null;
        }
    }

    public static boolean inShadowPass() {
        if (!looked) look();
        if (api == null) return false;
        try {
            return (boolean) shadowPass.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean shaderPackInUse() {
        if (!looked) look();
        if (api == null) return false;
        try {
            return (boolean) packInUse.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }
}
