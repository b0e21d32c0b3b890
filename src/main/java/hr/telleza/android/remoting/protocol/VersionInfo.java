/*
 * Holds version information decoded from an OpenResponse header slot: the current version, a
 * status, device flags, a download URL and whether a type change is allowed. The fields are
 * private, and within this class only toString reads them, only when debugging is on.
 */
package hr.telleza.android.remoting.protocol;

import app.cache.CacheValue;

public final class VersionInfo implements CacheValue {
	private String currentVersion;
	private Integer versionStatus;
	private Integer deviceFlags;
	private String downloadUrl;
	private Boolean allowTypeChange;

	private VersionInfo(String currentVersion, Integer versionStatus,
			Integer deviceFlags, String downloadUrl, Boolean allowTypeChange, Boolean useButtons) {
		this.currentVersion = currentVersion;
		this.versionStatus = versionStatus;
		this.deviceFlags = deviceFlags;
		this.downloadUrl = downloadUrl;
		this.allowTypeChange = allowTypeChange;
	}

	/**
	 * Leaves every field null.
	 */
	public VersionInfo() {;}

	/**
	 * Needs at least four values, or indexing throws. When a fifth value is absent,
	 * allowTypeChange defaults to Boolean.TRUE, so a four-element array yields allowTypeChange
	 * true.
	 */
	VersionInfo(Object[] values) {
		this((String) values[0], (Integer) values[1], (Integer) values[2], (String) values[3],
				(values.length > 4 ? (Boolean) values[4] : Boolean.TRUE),
				(values.length > 5 ? (Boolean) values[5] : Boolean.TRUE));
	}

    
    @Override
    public String toString() {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            return new StringBuilder().append("VersionInfo [")
                    .append("currentVersion ").append(currentVersion)
                    .append(",versionStatus ").append(versionStatus)
                    .append(",deviceFlags ").append(deviceFlags)
                    .append(",allowTypeChange ").append(allowTypeChange)
                    .append(",downloadUrl ").append(downloadUrl)
                    .append("]").toString();
        } else {
            return super.toString();
        }
    }
	static {
		new VersionInfoLoader();
	}

}
