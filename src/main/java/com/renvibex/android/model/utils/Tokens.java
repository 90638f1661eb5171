package com.renvibex.android.model.utils;

import java.util.ArrayList;

/**
 * The pieces of a split string, in source order.
 */
public class Tokens extends ArrayList<String> {
}
