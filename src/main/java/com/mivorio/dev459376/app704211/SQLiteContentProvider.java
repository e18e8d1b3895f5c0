/*
 * An abstract ContentProvider base that adds only a per-thread Boolean flag.
 */
package com.mivorio.dev459376.app704211;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
