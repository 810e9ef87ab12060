package core

/** A page of the guide's carousel: the intro (type 0) or a user's review (type 1). */
data class IntroItem(val imageRes: Int, val name: String, val date: String, val comment: String, val itemType: Int = 1)
