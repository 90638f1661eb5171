package com.renvibex.android.model.utils;

import java.util.ArrayList;

/**
 * List of ints (MMSIs, region ids). Being an Iterable, StringUtils.join(list, "|") joins its
 * elements.
 */
public class IntVector extends ArrayList<Integer> {
}
