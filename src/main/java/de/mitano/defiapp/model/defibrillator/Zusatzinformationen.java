/*
 * Wraps an optional map of extra key/value texts, which Simple XML reads from inline "z" entries
 * whose "t" attribute is the key, and exposes it as display rows. Equality follows the map's own
 * equals, and two null maps count as equal; the hash and the text form are computed on first use
 * and cached.
 */
package de.mitano.defiapp.model.defibrillator;

import de.mitano.defiapp.model.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class Zusatzinformationen {
	private volatile int				hashCode;
	private volatile String				toString;

	@ElementMap(key = "t", entry = "z",attribute = true, inline = true, required = false)
	private Map<String, String> zusatzinformationsMap;

	public Zusatzinformationen() {
	}

	public Zusatzinformationen(Map<String, String> zusatzinformationsMap) {
		this.zusatzinformationsMap = zusatzinformationsMap;
	}
	
	/**
	 * Makes one NORMAL_STRING row per entry, in the map's iteration order; the map must not be
	 * null.
	 */
	public List<KeyValue> toKeyValueList(){
		List<KeyValue> list = new ArrayList<>();
			for (Map.Entry<String, String> item : zusatzinformationsMap.entrySet()) {
				KeyValue kv = new KeyValue(item.getKey(),item.getValue(), KeyValue.STRING_TYPE.NORMAL_STRING);
				list.add(kv);
			}
		return list;
	}
	public Map<String, String> getZusatzinformationsMap() {
		return zusatzinformationsMap;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Zusatzinformationen) {
			Zusatzinformationen otherZusatzinformationen = (Zusatzinformationen) o;

			if (zusatzinformationsMap == null) {
				if (otherZusatzinformationen.getZusatzinformationsMap() == null) {
					result = true;
				}
			} else {
				result = zusatzinformationsMap.equals(otherZusatzinformationen.getZusatzinformationsMap());
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// A null map gives 17; otherwise the result is 17 * 31 + map hash = 527 + h. Because the
		// value is cached, later changes to the map are not reflected, and a result of 0 is
		// recomputed on each call.
		int result = hashCode;
		if (result == 0) {
			result = 0x11;
			if (zusatzinformationsMap != null) {
				result = result * 0x1f + zusatzinformationsMap.hashCode();
			}
			hashCode = result;
		}
		return result;
	}

	@Override
	public String toString() {
		if (toString == null) {
			toString = "[Zusatzinformationen]" + "{ Map:" + zusatzinformationsMap + "}";
		}

		return toString;
	}
}
