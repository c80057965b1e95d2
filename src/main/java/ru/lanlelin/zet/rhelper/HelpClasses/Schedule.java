/*
 * A TimerTask whose run method performs no work when scheduled.
 */
package ru.lanlelin.zet.rhelper.HelpClasses;

import java.util.TimerTask;

public class Schedule extends TimerTask {
    @Override
    public void run() {
    }

}
