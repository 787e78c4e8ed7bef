/*
 * Wraps one string for Part C that can be serialized, set either through the constructor or the
 * setter and null by default.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class PartC implements Serializable {

    private String ParctCtext;

    public PartC() {
    }

    public PartC(String parctCtext) {
        ParctCtext = parctCtext;
    }

    public void setParctCtext(String ParctCtext){
        this.ParctCtext = ParctCtext;
    }
    public String getParctCtext(){
        return this.ParctCtext;
    }

    @Override
    public String toString() {
        return "PartC{" +
                "ParctCtext='" + ParctCtext + '\'' +
                '}';
    }
}
