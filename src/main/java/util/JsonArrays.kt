package util

import org.json.JSONArray

object JsonArrays {
    /** The array's values as they are (the UDP ports stay numbers). */
    @JvmStatic
    fun toArrayList(array: JSONArray): ArrayList<Any?> = ArrayList((0 until array.length()).map { array.get(it) })
}
