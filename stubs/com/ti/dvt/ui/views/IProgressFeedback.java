// Stand-in for the IDE's viewer framework: the progress that the viewer hands to a fetch.
package com.ti.dvt.ui.views;

public interface IProgressFeedback {
    /** Names the part of the work that runs now. */
    void subTask(String name);

    /** Takes the steps done; false once the user has cancelled. */
    boolean canContinue(int steps);
}
