package garrirel.k84u3ge7.aw101go;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口 —— 在所有 Activity / ContentProvider 之前执行。
 * Application.attachBaseContext 是 Android 生命周期中最早的钩子，
 * 确保本地完整性校验在任何业务代码之前运行。
 */
public final class GameApplication extends Application {

    /**
     * The guard runs before super.attachBaseContext, so a failed check ends the process before the
     * base context is attached.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // 第一道关卡：最早时机的完整性校验
        IntegrityGuard.enforce(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntegrityGuard.startWatchdog(this);
    }
}
