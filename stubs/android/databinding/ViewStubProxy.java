package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy (not served here), with the members the
 * project's bindings use: getBinding, the binding of the inflated layout (stays null, as the
 * stubs' layouts have no bindings of their own), and setContainingBinding, the binding that holds
 * the stub.
 */
public class ViewStubProxy {
    private ViewDataBinding binding;
    private ViewDataBinding containingBinding;

    public ViewStubProxy(ViewStub viewStub) {
    }

    public ViewDataBinding getBinding() {
        return binding;
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        this.containingBinding = containingBinding;
    }
}
