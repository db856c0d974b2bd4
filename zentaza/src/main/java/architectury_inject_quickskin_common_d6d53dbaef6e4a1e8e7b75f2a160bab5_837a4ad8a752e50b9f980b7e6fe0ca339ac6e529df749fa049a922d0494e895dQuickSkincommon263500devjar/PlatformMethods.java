/*
 * Reports which loader this build targets; getCurrentTarget always returns the fixed string
 * "neoforge".
 */
package architectury_inject_quickskin_common_d6d53dbaef6e4a1e8e7b75f2a160bab5_837a4ad8a752e50b9f980b7e6fe0ca339ac6e529df749fa049a922d0494e895dQuickSkincommon263500devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
