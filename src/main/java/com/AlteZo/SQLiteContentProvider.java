/*
 * Abstract ContentProvider base holding only a per-thread transaction flag.
 */
package com.AlteZo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
