package com.dalralin.util.key;

/**
 * Marks a class that follows the state of the licence (the licence checker, the activator).
 */
public interface LicenseStateListener {
}
