/*
 * Lists the kinds of page annotation; TEXT is the only one.
 */
package com.valrenia.model;

public enum AnnotationKind {
    TEXT
}
