package net.lorletix.control.license;

/**
 * What an edition may do. One preset per edition; the licence service hands out the one the
 * current key earns, and every gate reads it live, so a change of edition applies at once.
 *
 * @param aiAssistant     the assistant answers players
 * @param automation      automatic restarts, scheduled tasks and everything else in automation.yml
 * @param batchUpdate     two or more plugins updated in one run; a single update is always allowed
 * @param autoCheck       the periodic update check (the check at start and by hand are not gated)
 * @param autoDownload    updates found are fetched on their own
 * @param joinNotify      admins hear about updates when they join
 * @param maxSuitePlugins installed suite plugins updates still work with; negative = no limit
 */
public record Limits(
        boolean aiAssistant,
        boolean automation,
        boolean batchUpdate,
        boolean autoCheck,
        boolean autoDownload,
        boolean joinNotify,
        int maxSuitePlugins) {

    /** No Premium feature, and updates stop once more than 3 suite plugins are installed. */
    public static final Limits FREE = new Limits(false, false, false, false, false, false, 3);

    /** Everything, with no limit on the suite size. */
    public static final Limits PREMIUM = new Limits(true, true, true, true, true, true, -1);

    /** Whether updates may run with this many suite plugins installed. */
    public boolean allowsSuiteSize(int installed) {
        return maxSuitePlugins < 0 || installed <= maxSuitePlugins;
    }

    /** The limit in English, for the console; see LicenseService.describeLimit for players. */
    public static String describe(int max) {
        return max < 0 ? "unlimited" : String.valueOf(max);
    }
}
