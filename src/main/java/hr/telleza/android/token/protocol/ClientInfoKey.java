package hr.telleza.android.token.protocol;

import hr.telleza.android.security.AttributeStore;

/**
 * Client information keys used for adding client information to request.
 */
public enum ClientInfoKey {
    /**
     * Constant names are used verbatim as request keys, so renaming one changes what the server
     * receives.
     */
    lang,

    version,

    platformInfo,

    branchInfo,

    platform;

    /**
     * Adds client information into provided writer.
     *
     * @param writer           writer in which information is added
     * @param protocolInfoProv information provider from which information is
     *                         taken
     */
    public static void addClientInfo(final AttributeStore writer,
                                     final ClientInfoProvider protocolInfoProv) {
        // With no provider nothing is added. Otherwise all five keys are written together.
        if (protocolInfoProv != null) {
            writer.put(lang.name(), protocolInfoProv.getLanguage());
            writer.put(version.name(), protocolInfoProv.getVersion());
            writer.put(platformInfo.name(), protocolInfoProv.getPlatformInfo());
            writer.put(branchInfo.name(), protocolInfoProv.getBranchInfo());
            writer.put(platform.name(), protocolInfoProv.getPlatform());
        }
    }
}
