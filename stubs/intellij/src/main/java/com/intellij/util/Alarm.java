// Stand-in for the IntelliJ platform class com.intellij.util.Alarm.
package com.intellij.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * Runs requests after a delay on the event dispatch thread.
 */
public class Alarm {
    private final List<Timer> myRequests = new CopyOnWriteArrayList<>();

    public void addRequest(@NotNull Runnable request, int delayMillis) {
        Timer timer = new Timer(delayMillis, null);
        timer.addActionListener(e -> {
            myRequests.remove(timer);
            request.run();
        });
        timer.setRepeats(false);
        myRequests.add(timer);
        timer.start();
    }

    /**
     * Drops the pending requests and returns how many there were.
     */
    public int cancelAllRequests() {
        int count = 0;
        for (Timer timer : myRequests) {
            timer.stop();
            if (myRequests.remove(timer)) {
                count++;
            }
        }
        return count;
    }

    public int getActiveRequestCount() {
        return myRequests.size();
    }
}
