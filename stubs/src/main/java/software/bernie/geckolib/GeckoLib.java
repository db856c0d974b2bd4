// Stand-in for GeckoLib's software.bernie.geckolib.GeckoLib: the library's start-up call.
package software.bernie.geckolib;

public final class GeckoLib {
    private static boolean initialized;

    public static void initialize() {
        initialized = true;
    }
}
