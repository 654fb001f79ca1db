/*
 * Abstract content provider base keeping a per-thread transaction-active flag.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
