/*
 * Runs the native integrity check as soon as the provider is created and otherwise serves no data:
 * queries and type lookups return null, inserts return no URI, and deletes and updates report zero
 * affected rows.
 */
package garrirel.k84u3ge7.aw101go;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 注意：此 ContentProvider 无实际业务用途，仅在创建时执行完整性校验。
 * 所有 CRUD 方法均返回 null / 无操作（无业务数据）。
 */
public final class ContentStubProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // 尽早完整性检查：ContentProvider 在任何 Activity 之前启动
        IntegrityGuard.enforce(getContext());
        // Returning true reports a successful start; a failed check never reaches this line
        // because enforce ends the process.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null; // 无数据暴露
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
