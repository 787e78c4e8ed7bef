/*
 * A raw HashMap subclass that can be serialized. Its type parameters S and O are not passed to
 * HashMap, so put and get take and return Object.
 */
package com.galvevo.entity;

import java.io.Serializable;
import java.util.HashMap;

public class MapC<S, O> extends HashMap implements Serializable {
}
