package account

/** The current user's id, set where the user becomes known; the workers need it. */
object UserAccount {
    @JvmField var userId: String? = null
}
