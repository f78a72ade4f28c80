package de.mitano.defiapp.model

/**
 * class for fast access to DI information.
 *
 *
 */
data class KeyValue(val key: String?, val value: String?, val type: STRING_TYPE) {
    /**
     * Kind of content held in value; key and value may both be null.
     */
    enum class STRING_TYPE {
        URL_STRING, NORMAL_STRING, PHONENUMBER_STRING, DATE_STRING
    }
}
