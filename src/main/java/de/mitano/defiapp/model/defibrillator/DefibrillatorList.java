/*
 * Maps a non-strict Simple XML root named locations, whose inline l children become the
 * defibrillator list; unknown elements are ignored.
 */
package de.mitano.defiapp.model.defibrillator;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "locations", strict = false)
public class DefibrillatorList {

    @ElementList(inline = true, name = "l")
    private List<Defibrillator> defiList;

    public List<Defibrillator> getDefiList(){
        return defiList;
    }

    public void setDefiList(List<Defibrillator> list) {
        defiList = list;
    }
}
