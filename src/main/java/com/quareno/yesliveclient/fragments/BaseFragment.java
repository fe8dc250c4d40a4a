/*
 * Declares an abstract fragment base type with no fields, methods or superclass of its own.
 */
package com.quareno.yesliveclient.fragments;

public abstract class BaseFragment {
}
