package config

/** Credentials as the VPN model and the connection start read them: a profile's own, or the app's defaults. */
class ProfileCredentials(
    @JvmField var username: String?,
    @JvmField val login: String?,
    @JvmField var password: String? = null,
    @JvmField var uuid: String? = null,
)

/** The selected connection profile, as far as the VPN model reads it. */
class Profile(@JvmField val credentials: ProfileCredentials?)

/** Where the VPN model finds the selected profile. */
fun interface ProfileRepository {
    fun getSelected(): Profile?
}

/** Where the VPN model finds the app's default credentials. */
fun interface CredentialsRepository {
    fun get(): ProfileCredentials
}
