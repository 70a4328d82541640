/*
 * Binds the dashboard item layout to three final view fields, set once in the constructor. The
 * layout has no variables, so a rebind only clears a dirty flag. The constructor maps the root and
 * the two views with ids into an array, stores them, and calls invalidateAll. invalidateAll marks
 * the binding dirty and requests a rebind, which later runs executeBindings to clear the flag.
 * hasPendingBindings reports whether that flag is still set.
 */
package com.AlteZo.binding;

import android.databinding.DataBindingComponent;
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
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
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

    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The count 3 sizes the slot array: the root plus the two entries of sViewsWithIds.
        // sIncludes is null because the layout includes no other layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        itemRoot = (ConstraintLayout) bindings[0];
        // Clearing the tag the root was found by leaves the tag free for setRootTag below, which
        // records this binding on the root view.
        itemRoot.setTag(null);
        itemImage = (ImageView) bindings[1];
        itemTitle = (TextView) bindings[2];
        setRootTag(root);
        // Starting dirty makes the first rebind run executeBindings.
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        // With no variables, clearing the flag under the lock is all a rebind does; once it is
        // cleared, hasPendingBindings returns false.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int localFieldId, Object variable) {
        // The item has no variables.
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }
}
