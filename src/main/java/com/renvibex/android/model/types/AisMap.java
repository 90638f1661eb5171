/*
 * HashMap from String keys to BlmAis records; it adds no members.
 */
package com.renvibex.android.model.types;

import java.util.HashMap;

public class AisMap extends HashMap< String, BlmAis> {
}
