/*
 * Runs a background thread that polls every 100 ms until stop() clears the shared volatile running
 * flag; creating a new instance sets it true again. Each pass checks whether more than 60 seconds
 * have passed since AppMain.lastActivityTime while the displayed screen differs from
 * AppMain.lastDisplayable, and if so resets that time to now. Exceptions in a pass are swallowed
 * and the loop continues.
 */
package unnamed;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class IdleWatchdog implements Runnable {
    private static int interval;
    private static volatile boolean running = true;
    public static boolean enabled = true;

    public IdleWatchdog() {
        // On phone vendor 8 (Sagem), no thread is started.
        if (AppSettings.phoneVendor == 8) {
            return;
        }

        running = true;
        interval = 100;
        new Thread(this).start();
    }

    public static int getInterval() {
        return interval;
    }

    public static void setInterval(int millis) {
        interval = millis;
    }

    public static void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            try {
                if ((System.currentTimeMillis() - AppMain.lastActivityTime) > 60000L
					&& AppMain.lastDisplayable != null
					&& Yapp.display != null
					&& Yapp.display.getCurrent() != null
					&& !Yapp.display.getCurrent().equals(AppMain.lastDisplayable)) {
                	AppMain.lastActivityTime = System.currentTimeMillis();
				}
		        Thread.sleep(100);
            } catch (Exception ie) {
            }
        }
    }
}
