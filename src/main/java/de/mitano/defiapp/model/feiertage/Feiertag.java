/*
 * Plain holder for one holiday entry: a region string, a start and an end date, an integer type
 * and a name, each set and read through its accessor pair. printLog writes all five values to the
 * Android debug log under the tag "FeiertagModel"; nothing here checks that start precedes end or
 * that any field is set.
 */
package de.mitano.defiapp.model.feiertage;

import android.util.Log;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Feiertag {
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    private String bundesland;
    private Date vonData;
    private Date bisData;
    private int type;
    private String name;

    public String getBundesland() {
        return bundesland;
    }

    public void setBundesland(String bundesland) {
        this.bundesland = bundesland;
    }

    public Date getVonData() {
        return vonData;
    }

    public void setVonData(Date vonData) {
        this.vonData = vonData;
    }

    public Date getBisData() {
        return bisData;
    }

    public void setBisData(Date bisData) {
        this.bisData = bisData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void printLog() {
        Log.d("FeiertagModel", "[Feiertag {bl:" + getBundesland() + " v:" + getVonData() + " b:" + getBisData() + " t:" + getType()
                + " name:"+getName());
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

}
