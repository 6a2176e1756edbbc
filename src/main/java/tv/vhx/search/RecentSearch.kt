package tv.vhx.search

import android.content.Context

/**
 * Keeps recent search texts in the "Search" preferences file. Each key is the save time in
 * milliseconds as a string, and each value is the text.
 */
object RecentSearch {

    private const val PREF_NAME = "Search"
    private const val MAX_RECENT = 15

    /**
     * Store a search text.
     *
     * @param context   Context which will save the text.
     * @param text     Text to be stored.
     * @return  True if the text was saved. False otherwise.
     */
    fun addRecentSearch(context: Context, text: String): Boolean {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val recents: Map<String, *> = sharedPref.all

        // Blank text and text already stored are not saved, so each text appears at most once.
        if (!text.isNullOrBlank() && !recents.containsValue(text)) {
            if (recents.size >= MAX_RECENT) {
                // The smallest timestamp is the oldest entry. Removing one entry at the limit
                // keeps the store at no more than 15 entries.
                val key = recents.toSortedMap(compareBy { it.toLong() }).firstKey()
                sharedPref.edit().remove(key).apply()
            }
            sharedPref.edit().putString(System.currentTimeMillis().toString(), text).apply()
            return true
        }
        return false
    }

    /**
     * Retrieve a list of last searched words.
     *
     * @param context Context which will retrieve the list.
     * @return     List of strings.
     */
    fun getRecentSearches(context: Context): List<String> {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val recents: Map<String, *> = sharedPref.all
        // Negating the timestamps sorts the newest search first.
        return recents.toSortedMap(compareBy { -(it.toLong()) }).values.map { it.toString() }.toMutableList()
    }

    /**
     * Delete a search stored.
     *
     * @param context Context with the saved words.
     * @param text    Word to be erased.
     */
    fun clearRecentSearch(context: Context, text: String) {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sharedPref.all.let {
            for (element in it) {
                // Only the first match is removed. Duplicates are never added, so one match is all
                // there is.
                if (element.value == text) {
                    sharedPref.edit().remove(element.key).apply()
                    break
                }
            }
        }
    }

}
