package garrirel.k84u3ge7.aw101go;

import android.content.Context;

/** 看门狗：进程存活期间按固定间隔执行周期校验 */
final class IntegrityWatchdog implements Runnable {

    private static final long INTERVAL_MS = 30_000L;

    private final Context context;

    IntegrityWatchdog(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException ignored) {
                // 中断不停止看门狗
            }
            // pulse chooses a full or light check and ends the process on failure.
            IntegrityGuard.pulse(context);
        }
    }
}
