/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.quareno.yesliveclient.fragments;

public abstract class AbstractStubTwo {}
