/*
 * HashMap from Integer keys to BlmRegion entries; it adds no members.
 */
package com.renvibex.android.model.types;

import java.util.HashMap;

public class RegionMap extends HashMap<Integer, BlmRegion> {
}
