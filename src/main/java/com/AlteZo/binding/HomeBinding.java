/*
 * Binds a home layout with a drawer, a coordinator, a background image, banner ad views and two
 * view stubs for an app bar and for music controls. Construction maps ten views into an array,
 * assigns the public fields and wraps the stubs in proxies that point back to this binding. It
 * finishes with invalidateAll(), which sets the dirty flag and requests a rebind.
 * executeBindings() then zeroes the flag and forwards to the stub bindings that are present.
 * Because no variables or observed fields exist, that flag is the only state that changes.
 */
package com.AlteZo.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.AlteZo.R;

/**
 * Binding for a drawer layout with app bar and music controls stubs.
 */

public final class HomeBinding extends ViewDataBinding {
    /**
     * Null: mapping attaches no included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Holds the slot number for each view found by ID. The drawer and coordinator take slots 0
        // and 1, which are not listed here, and their tags are cleared after mapping.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        // Slot 8 comes from this ID and ends up in the bannerAdContainer field.
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    // views
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;

    // dirty flag
    private long mDirtyFlags = -1;

    public HomeBinding(DataBindingComponent bindingComponent, View root) {
        // The last argument, 0, counts observed fields and matches onFieldChange() always
        // returning false.
        super(bindingComponent, root, 0);
        // The size of 10 covers slots 0 to 9, with 9 the largest index put in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Links the proxy to this binding so the binding it makes on inflation has a parent.
        this.appBarStub.setContainingBinding(this);
        backgroundImage = (ImageView) bindings[2];
        bannerAdContainer = (FrameLayout) bindings[8];
        bannerDivider = (View) bindings[7];
        bannerScrim = (View) bindings[6];
        bannerScrimStart = (Space) bindings[5];
        contentAdLayout = (LinearLayout) bindings[9];
        drawerLayout = (DrawerLayout) bindings[0];
        // Removes the mapping tag from the view once the view is stored.
        drawerLayout.setTag(null);
        coordinatorLayout = (CoordinatorLayout) bindings[1];
        coordinatorLayout.setTag(null);
        musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        // Placed after every assignment so that a requested rebind sees only initialised fields.
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        // The flags are reset under the lock before the stubs are handled. A stub whose binding is
        // still null is skipped.
        synchronized (this) {
            mDirtyFlags = 0;
        }
        if (appBarStub.getBinding() != null) {
            executeBindingsOn(appBarStub.getBinding());
        }
        if (musicControlsStub.getBinding() != null) {
            executeBindingsOn(musicControlsStub.getBinding());
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Only this binding's flag decides the result; the stub bindings are not consulted.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // The flags start at -1 (all bits set), so they already read as dirty before this sets
            // them to 1. Either value keeps hasPendingBindings() true until executeBindings()
            // resets them to 0.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int localFieldId, Object variable) {
        // Any variable ID is accepted and reported as set, but nothing is kept.
        return true;
    }

    // CHECKSTYLE:OFF
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // With no observed fields, no change can set the dirty flag.
        return false;
    }
    // CHECKSTYLE:ON
}
