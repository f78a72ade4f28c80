/*
 * Turns an optional list of KeyValue entries into list rows that show the key with a trailing
 * colon and the value, linking phone numbers or web URLs by entry type. getView reuses a recycled
 * row and its ViewHolder from the view's tag, or inflates list_item_keyvalue, and stores the
 * holder back on the tag so later reuse skips the lookups.
 */
package de.mitano.defiapp.adapter

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import de.mitano.defiapp.R
import de.mitano.defiapp.model.KeyValue
import de.mitano.defiapp.model.KeyValue.STRING_TYPE

class KeyValueAdapter(val keyValueList: List<KeyValue>?) : BaseAdapter() {

    override fun getCount() = keyValueList?.size ?: 0

    /**
     * With a null list this returns an empty NORMAL_STRING entry instead of throwing.
     */
    override fun getItem(position: Int) = keyValueList?.get(position) ?: KeyValue("","",STRING_TYPE.NORMAL_STRING)

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            result = LayoutInflater.from(parent.context).inflate(R.layout.list_item_keyvalue, parent, false)
            val keyTextView = result.findViewById<TextView>(R.id.keyText)
            val valueTextView = result.findViewById<TextView>(R.id.valueText)
            viewHolder = ViewHolder(keyTextView, valueTextView)
        } else {
            result = convertView
            // A recycled view without a holder in its tag gets one built from its two text views.
            viewHolder = (result.tag as ViewHolder?) ?:
                            ViewHolder(result.findViewById(R.id.keyText),
                                        result.findViewById(R.id.valueText))
        }

        val entry = getItem(position)
        viewHolder.setData(entry)

        result.tag = viewHolder

        return result
    }

    private inner class ViewHolder(private val keyTextView: TextView,
                                   private val valueTextView: TextView) {

        fun setData(entry: KeyValue) {
            // A null key shows as "Unbekannt:" and a null value as empty text.
            keyTextView.text = "${entry.key ?: "Unbekannt"}:"
            valueTextView.text = "${entry.value ?: ""}"

            when(entry.type) {
                STRING_TYPE.PHONENUMBER_STRING -> Linkify.addLinks(valueTextView, Linkify.PHONE_NUMBERS)
                STRING_TYPE.URL_STRING -> Linkify.addLinks(valueTextView, Linkify.WEB_URLS)
                else -> {}
            }


        }

    }
}
