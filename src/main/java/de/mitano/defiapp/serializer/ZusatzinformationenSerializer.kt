/*
 * Stores Zusatzinformationen as JSON object text. serialize wraps the object's
 * zusatzinformationsMap in a JSONObject. deserialize copies every key of the parsed JSONObject
 * into a HashMap<String, String> and builds a new Zusatzinformationen from it. Null input gives
 * null. On read, malformed JSON also gives null. A wrong input type raises
 * IllegalArgumentException, and any other exception is logged and rethrown.
 */
package de.mitano.defiapp.serializer

import com.activeandroid.serializer.TypeSerializer

import de.mitano.defiapp.model.defibrillator.Zusatzinformationen
import de.mitano.defiapp.utilities.LogUtils

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class ZusatzinformationenSerializer : TypeSerializer() {

    override fun getDeserializedType(): Class<*> {
        return Zusatzinformationen::class.java
    }

    override fun getSerializedType(): Class<*> {
        return String::class.java
    }

    override fun serialize(data: Any?): String? {
        if (data == null || data !is Zusatzinformationen) {
            return null
        } else {
            // A Zusatzinformationen without a map is stored as null, like a null value.
            val map = data.zusatzinformationsMap ?: return null
            try {
                return JSONObject(map).toString()
            } catch (e: ClassCastException) {
                LogUtils.e(TAG, "Call JSONObject(map) failed", e)
                throw IllegalArgumentException("data is not parcable to JSONObject, type of data is " + map.javaClass)
            } catch (e: Exception) {
                LogUtils.e(TAG, "cast to String failed", e)
                throw e
            }

        }
    }

    override fun deserialize(data: Any?): Zusatzinformationen? {
        if (data == null) {
            return null
        }
        val map = HashMap<String, String>()
        try {
            val json = JSONObject(data as String)
            val it = json.keys()

            while (it.hasNext()) {
                val key = it.next()
                // Each value is read with getString, so the rebuilt map holds only String values
                // under the same keys as the JSON.
                map.put(key, json.getString(key))
            }
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONObjectgeneration failed", e)
            return null
        } catch (e: ClassCastException) {
            LogUtils.e(TAG, "cast to String failed", e)
            throw (IllegalArgumentException("data is not of Type String, instead type is " + data.javaClass))
        } catch (e: Exception) {
            LogUtils.e(TAG, "cast to String failed", e)
            // Unexpected failures are not turned into null here. They propagate after logging.
            throw e
        }

        return Zusatzinformationen(map)
    }

    companion object {

        private val TAG = ZusatzinformationenSerializer::class.java.name
    }

}
