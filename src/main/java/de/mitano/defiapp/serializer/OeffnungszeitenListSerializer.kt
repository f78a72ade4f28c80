/*
 * Converts OeffnungszeitenList values to and from JSON array text for a String column in
 * ActiveAndroid. On write, the list's toJSONArray output is turned into a string. On read, the
 * text is parsed into a JSONArray and passed to the OeffnungszeitenList constructor. Null input
 * gives null, and so does JSON that fails to parse or build.
 */
package de.mitano.defiapp.serializer

import com.activeandroid.serializer.TypeSerializer

import de.mitano.defiapp.model.defibrillator.OeffnungszeitenList
import de.mitano.defiapp.utilities.LogUtils

import org.json.JSONArray
import org.json.JSONException

class OeffnungszeitenListSerializer : TypeSerializer() {

    companion object {
        private val TAG = javaClass.name
    }

    override fun getDeserializedType(): Class<*> {
        return OeffnungszeitenList::class.java
    }

    override fun getSerializedType(): Class<*> {
        return String::class.java
    }

    override fun serialize(data: Any?): String? {
        // Values of any other type are stored as null instead of causing an error.
        if (data == null || data !is OeffnungszeitenList) {
            return null
        } else {
            try {
                // toJSONArray may return null, and then null is stored.
                return data.toJSONArray()?.toString()
            } catch (e: JSONException) {
                LogUtils.e(TAG, "JSONObject Generation failed", e)
                return null
            }

        }
    }

    override fun deserialize(data: Any?): OeffnungszeitenList? {
        if (data == null) {
            return null
        } else try {
            return OeffnungszeitenList(JSONArray(data as String))
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSON to OeffnungszeitenList Transformation failed", e)
            return null
        } catch (e: ClassCastException) {
            LogUtils.e(TAG, "cast to String failed", e)
            // A non-String column value is raised as IllegalArgumentException naming its class
            // instead of being mapped to null.
            throw (IllegalArgumentException("data is not of Type String, instead type is " + data.javaClass))
        } catch (e: Exception) {
            // Other failures are silently mapped to null and are not logged.
            return null
        }

    }
}
