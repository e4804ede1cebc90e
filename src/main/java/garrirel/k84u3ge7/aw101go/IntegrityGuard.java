/*
 * Wraps one native check that both entry points route through and ends the process on a false
 * result or any thrown error. enforce runs it at startup and asks for a full check until one
 * enforce call has passed, after which later enforce calls ask for the lighter check. pulse asks
 * for a full check on every seventh call. startWatchdog runs IntegrityWatchdog with the given
 * context on a daemon thread.
 */
package garrirel.k84u3ge7.aw101go;

import android.content.Context;

/**
 * 本地完整性校验 —— 由原生库实现；校验失败或出现异常时终止进程。
 */
public final class IntegrityGuard {

    static {
        System.loadLibrary("pm8bbj3bkysf7f");
    }

    private static int checkCounter = 0;
    private static boolean fullVerified = false;

    /** 首次全量校验（启动时）—— 失败则进程自毁 */
    public static void enforce(Context context) {
        try {
            boolean ok = j9wih8ri1emj4ya(context, !fullVerified);
            if (ok) {
                fullVerified = true;
                return;
            }
        } catch (Throwable ignored) {
            // 异常与验证失败一律走（同一条）终止路径，不暴露原因
        }
        terminate();
    }

    /** 周期校验：每第 7 次调用做一次全量校验 */
    public static void pulse(Context context) {
        checkCounter++;
        // Calls 7, 14, 21 and so on request a full check; every other call requests the lighter
        // one.
        boolean full = (checkCounter % 7) == 0;
        try {
            boolean ok = j9wih8ri1emj4ya(context, full);
            if (ok) return;
        } catch (Throwable ignored) {
        }
        terminate();
    }

    public static void startWatchdog(Context context) {
        Thread thread = new Thread(new IntegrityWatchdog(context));
        thread.setName("y98yzv9jtk0p");
        thread.setDaemon(true);
        thread.start();
    }

    private static void terminate() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(109);
    }

    private static native boolean j9wih8ri1emj4ya(Context context, boolean fullCheck);
}
