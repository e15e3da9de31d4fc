package com.lanravo.util;

/**
 * A fragment that handles the back press itself while it is visible.
 */
public interface BackStackMonitor {

    /**
     * @return true when the press was consumed
     */
    boolean onBackPressed();
}
