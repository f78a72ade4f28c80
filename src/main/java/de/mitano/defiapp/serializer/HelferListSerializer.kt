/*
 * Converts HelferList values to and from JSON array text so ActiveAndroid can keep them in a
 * String column. serialize calls the list's own toJSONArray, and deserialize parses the stored
 * text into the HelferList JSONArray constructor. Null input and malformed JSON both give null,
 * and JSON failures are logged.
 */
package de.mitano.defiapp.serializer

import com.activeandroid.serializer.TypeSerializer

import de.mitano.defiapp.model.defibrillator.HelferList
import de.mitano.defiapp.utilities.LogUtils

import org.json.JSONArray
import org.json.JSONException

class HelferListSerializer : TypeSerializer() {

    companion object {
        private val TAG = javaClass.name
    }

    override fun getDeserializedType(): Class<*> {
        return HelferList::class.java
    }

    override fun getSerializedType(): Class<*> {
        return String::class.java
    }

    override fun serialize(data: Any?): String? {
        // Any value that is not a HelferList is stored as null instead of being rejected.
        if (data == null || data !is HelferList) {
            return null
        } else {
            try {
                return data.toJSONArray()?.toString()
            } catch (e: JSONException) {
                LogUtils.e(TAG, "JSONObject Generation failed", e)
                return null
            }

        }
    }

    override fun deserialize(data: Any?): HelferList? {
        if (data == null) {
            return null
        } else try {
            return HelferList(JSONArray(data as String))
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSON to HelferList Transformation failed", e)
            return null
        } catch (e: ClassCastException) {
            LogUtils.e(TAG, "cast to String failed", e)
            // Unlike malformed JSON, a stored value that is not a String is not turned into null.
            // It is raised as IllegalArgumentException naming its actual class.
            throw (IllegalArgumentException("data is not of Type String, instead type is " + data.javaClass))
        } catch (e: Exception) {
            // Any other failure from parsing or construction yields null without being logged.
            return null
        }

    }
}
