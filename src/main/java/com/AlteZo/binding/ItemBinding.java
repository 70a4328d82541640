package com.AlteZo.binding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlteZo.R;

/**
 * Binding for a dashboard item (R.layout.item): its root, image and title.
 */

public final class ItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 0 is the root, found by its tag.
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }

    // views
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    // dirty flag
    private long mDirtyFlags = -1;

    public ItemBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = a(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        itemRoot = (ConstraintLayout) bindings[0];
        itemRoot.setTag(null);
        itemImage = (ImageView) bindings[1];
        itemTitle = (TextView) bindings[2];
        b_(root);
        e();
    }

    @Override
    public final void d() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public final boolean f() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void e() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        g();
    }

    @Override
    public final boolean a(int localFieldId, Object variable) {
        // The item has no variables.
        return false;
    }

    @Override
    public final boolean a(int localFieldId, int fieldId) {
        return false;
    }
}
