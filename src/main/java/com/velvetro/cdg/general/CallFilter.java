/*
 * Declares one no-argument callback, callMachineFilter, that implementers supply and callers run.
 */
package com.velvetro.cdg.general;

public interface CallFilter {
    public void callMachineFilter();
}
