/*
 * Names two tools, SELECT and TEXT, with no behaviour attached here.
 */
package com.valrenia.model;

public enum DrawTool {
    SELECT,
    TEXT
}
