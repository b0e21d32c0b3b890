package hr.telleza.android.token.protocol;

/**
 * Interface used for getting client information if needed.
 */
public interface ClientInfoProvider {

	/**
	 * @return language in which the application is localized
	 */
	public abstract String getLanguage();

	/**
	 * @return client version string
	 */
	public abstract String getVersion();

	/**
	 * @return client platform information
	 */
	public abstract String getPlatformInfo();

	/**
	 * @return client branch information
	 */
	public abstract String getBranchInfo();

	/**
	 * @return name of the platform
	 */
	public abstract String getPlatform();

}
